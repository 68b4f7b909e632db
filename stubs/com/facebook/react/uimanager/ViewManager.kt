// Stand-in for React Native 0.81's view managers and ThemedReactContext. A themed context hands
// lifecycle listeners and JavaScript modules on to the application context, as in React Native.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String
  abstract fun createViewInstance(context: ThemedReactContext): T
  open fun onDropViewInstance(view: T) {}
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override val currentActivity: Activity? get() = reactApplicationContext.currentActivity
  override fun addLifecycleEventListener(listener: LifecycleEventListener) = reactApplicationContext.addLifecycleEventListener(listener)
  override fun removeLifecycleEventListener(listener: LifecycleEventListener) = reactApplicationContext.removeLifecycleEventListener(listener)
  override fun <T> getJSModule(type: Class<T>): T = reactApplicationContext.getJSModule(type)
}
