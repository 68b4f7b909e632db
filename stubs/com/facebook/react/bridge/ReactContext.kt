// Stand-in for React Native 0.81's ReactContext and ReactApplicationContext. The application
// context is the host's one context: it runs the UI queue on the main looper, passes the host's
// lifecycle on to its listeners, and records every event that native code sends to JavaScript.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArraySet<LifecycleEventListener>()
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var resumed = false
  @Volatile private var activity: Activity? = null
  /** Each event sent through a JavaScript module, as its name and data. */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  /** Told of each event as it is sent. */
  @Volatile var eventListener: ((String, Any?) -> Unit)? = null

  open val currentActivity: Activity? get() = activity

  open fun addLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.add(listener)
    // A listener added while the host is resumed hears of it at once, as in React Native.
    if (resumed) runOnUiQueueThread { listener.onHostResume() }
  }

  open fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.remove(listener)
  }

  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else main.post(runnable)
  }

  open fun hasActiveReactInstance() = true

  /** A JavaScript module whose every call is recorded as an event: the first argument names it. */
  open fun <T> getJSModule(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
    if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
    val name = args?.getOrNull(0)?.toString() ?: method.name
    val data = args?.getOrNull(1)
    events.add(name to data)
    eventListener?.invoke(name, data)
    null
  })

  fun onHostResume(activity: Activity?) {
    this.activity = activity
    resumed = true
    listeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    resumed = false
    listeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    resumed = false
    activity = null
    listeners.forEach { it.onHostDestroy() }
  }
}

class ReactApplicationContext(base: Context) : ReactContext(base)
