// Stand-in for Expo 54's expo.modules host parts (no registry here serves Expo): the lifecycle
// dispatcher, which has no Expo modules to tell, and the factory of the React host.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ApplicationLifecycleDispatcher {
  /** The last configuration passed on, for whoever checks that the application forwards it. */
  @Volatile var configuration: Configuration? = null
    private set

  @JvmStatic fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) {}

  @JvmStatic fun onConfigurationChanged(@Suppress("UNUSED_PARAMETER") application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

object ExpoReactHostFactory {
  @JvmStatic fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost = ReactHost(context, packages)
}
