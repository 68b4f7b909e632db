// Stand-in for React Native 0.81's ReactActivity: starts the application's React host and passes
// the activity's resume, pause and destroy on to it. There is no JavaScript surface to show.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class ReactActivity : Activity() {
  protected open fun getMainComponentName(): String? = null

  private val host: ReactHost get() = requireNotNull((application as ReactApplication).reactHost)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requireNotNull(getMainComponentName())
    host.start()
  }

  override fun onResume() {
    super.onResume()
    host.onHostResume(this)
  }

  override fun onPause() {
    host.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    host.onHostDestroy()
    super.onDestroy()
  }
}
