/*
 * Application entry point that builds the React host from the autolinked packages plus
 * `ChiTuLabPackage`. It forwards app creation and configuration changes to Expo's lifecycle
 * dispatcher.
 */
package wang.chitu.mobile.lab

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    // Built lazily on first access to `reactHost`, not in `onCreate`.
    val packages = PackageList(this).packages.apply { add(ChiTuLabPackage()) }
    ExpoReactHostFactory.getDefaultReactHost(applicationContext, packages)
  }

  override fun onCreate() {
    super.onCreate()
    // `"stable".uppercase()` names `STABLE`; an unknown name falls back to `STABLE`, so the result
    // is `STABLE` either way.
    DefaultNewArchitectureEntryPoint.releaseLevel = try { ReleaseLevel.valueOf("stable".uppercase()) } catch (_: IllegalArgumentException) { ReleaseLevel.STABLE }
    // Runs after the release level is set, so loading reads the chosen level.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
