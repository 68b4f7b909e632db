package wang.chitu.mobile.lab

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName() = "main"
}
