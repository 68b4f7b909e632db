package wang.chitu.mobile.lab

import android.content.res.Configuration
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test fun mainActivityStartsTheHostWithEveryModuleAndTheViewManager() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    assertEquals(setOf("ChiTuMobileLab", "ChiTuCompanion", "ChiTuPhone", "ChiTuVoice"), host.nativeModules.keys)
    assertEquals(setOf("ChiTuDeepy"), host.viewManagers.keys)
    assertSame(activity, host.currentReactContext!!.currentActivity)
  }

  @Test fun configurationChangeReachesExpo() {
    val application = Robolectric.buildActivity(MainActivity::class.java).setup().get().application
    val config = Configuration().apply { fontScale = 1.3f }
    application.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }
}
