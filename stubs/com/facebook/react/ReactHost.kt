// Stand-in for React Native 0.81's ReactHost. It plays the host's part: it builds one
// ReactApplicationContext, creates the modules and view managers of the packages it is given,
// invokes @ReactMethods by name on the native modules thread as the bridge does, mounts views
// through their managers' @ReactProp setters and passes lifecycle on to the context.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  @Volatile var currentReactContext: ReactApplicationContext? = null
    private set
  val nativeModules = LinkedHashMap<String, NativeModule>()
  val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()
  private val nativeThread = Executors.newSingleThreadExecutor { Thread(it, "mqt_native_modules").apply { isDaemon = true } }

  fun start(): ReactApplicationContext = currentReactContext ?: ReactApplicationContext(context).also { react ->
    currentReactContext = react
    for (reactPackage in packages) {
      reactPackage.createNativeModules(react).forEach { nativeModules[it.getName()] = it }
      reactPackage.createViewManagers(react).forEach { viewManagers[it.getName()] = it }
    }
  }

  fun onHostResume(activity: Activity) = currentReactContext?.onHostResume(activity)
  fun onHostPause() = currentReactContext?.onHostPause()
  fun onHostDestroy() = currentReactContext?.onHostDestroy()

  /**
   * Calls the @ReactMethod [method] of [module] as JavaScript would: JSON values are converted to
   * the parameter types (numbers to Double, objects to ReadableMap) and [promise] goes last.
   */
  fun callFunction(module: String, method: String, args: List<Any?>, promise: Promise?) {
    val target = requireNotNull(nativeModules[module]) { "no module $module" }
    val function = target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: throw IllegalArgumentException("no method $module.$method")
    val types = function.parameterTypes
    val values = args.toMutableList<Any?>()
    if (types.lastOrNull() == Promise::class.java) values.add(promise)
    require(values.size == types.size) { "$module.$method takes ${types.size} arguments" }
    val converted = types.mapIndexed { index, type -> convert(values[index], type) }.toTypedArray()
    nativeThread.execute {
      try {
        function.invoke(target, *converted)
      } catch (error: InvocationTargetException) {
        promise?.reject("E_NATIVE", error.targetException.toString())
      }
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == ReadableMap::class.java -> ReadableMap.of(value as Map<*, *>)
    else -> value
  }

  /** Creates the view of the manager [name] in [themed] and applies [props] to it. */
  fun createView(name: String, themed: ThemedReactContext, props: Map<String, Any?>): View {
    @Suppress("UNCHECKED_CAST") val manager = viewManagers.getValue(name) as ViewManager<View, *>
    return manager.createViewInstance(themed).also { updateView(name, it, props) }
  }

  /** Applies each prop through its @ReactProp setter; a null value applies the declared default. */
  fun updateView(name: String, view: View, props: Map<String, Any?>) {
    val manager = viewManagers.getValue(name)
    for ((prop, value) in props) {
      val setter = manager.javaClass.methods.firstOrNull { it.getAnnotation(ReactProp::class.java)?.name == prop } ?: continue
      val type = setter.parameterTypes[1]
      val applied = value ?: if (type == Boolean::class.javaPrimitiveType) setter.getAnnotation(ReactProp::class.java).defaultBoolean else null
      setter.invoke(manager, view, convert(applied, type))
    }
  }

  fun dropView(name: String, view: View) {
    @Suppress("UNCHECKED_CAST") (viewManagers.getValue(name) as ViewManager<View, *>).onDropViewInstance(view)
  }
}
