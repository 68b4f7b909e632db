/*
 * Registers this app's four native modules and one view manager with React Native; each call
 * builds new instances bound to the given context.
 */
package wang.chitu.mobile.lab

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ChiTuLabPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(ChiTuLabModule(context), ChiTuCompanionModule(context), ChiTuPhoneModule(context), ChiTuVoiceModule(context))
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = listOf(ChiTuDeepyManager())
}
