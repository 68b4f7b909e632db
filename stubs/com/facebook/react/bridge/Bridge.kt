// Stand-in for React Native 0.81's com.facebook.react.bridge module types: NativeModule,
// ReactContextBaseJavaModule, ReactMethod, Promise and PromiseImpl, LifecycleEventListener,
// Arguments and its maps and arrays. Maps and arrays keep plain Kotlin values.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/**
 * React Native's Promise also has `reject` overloads taking a Throwable or user info; this stub
 * has only code and message.
 */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
}

/** Settles through two callbacks: resolve gets the value, reject a map with code and message. */
class PromiseImpl(private val resolve: Callback?, private val reject: Callback?) : Promise {
  override fun resolve(value: Any?) {
    resolve?.invoke(value)
  }

  /**
   * React Native's PromiseImpl also puts "userInfo" and "nativeStackAndroid" into the error map;
   * here the map holds only "code" and "message".
   */
  override fun reject(code: String, message: String?) {
    reject?.invoke(Arguments.createMap().apply { putString("code", code); putString("message", message) })
  }
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
  @JvmStatic fun createArray() = WritableArray()
}

open class ReadableMap internal constructor(protected val values: LinkedHashMap<String, Any?> = LinkedHashMap()) {
  fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { (_, value) -> plain(value) })

  companion object {
    fun of(map: Map<*, *>) = ReadableMap(LinkedHashMap(map.entries.associate { (key, value) -> key.toString() to value }))

    internal fun plain(value: Any?): Any? = when (value) {
      is ReadableMap -> value.toHashMap()
      is WritableArray -> value.toArrayList()
      else -> value
    }
  }
}

class WritableMap : ReadableMap() {
  fun putString(key: String, value: String?) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putArray(key: String, value: WritableArray?) { values[key] = value }
  fun putMap(key: String, value: ReadableMap?) { values[key] = value }
}

class WritableArray {
  private val items = ArrayList<Any?>()
  fun pushString(value: String?) { items.add(value) }
  fun pushInt(value: Int) { items.add(value) }
  fun pushMap(value: ReadableMap?) { items.add(value) }
  fun toArrayList(): ArrayList<Any?> = ArrayList(items.map(ReadableMap::plain))
}
