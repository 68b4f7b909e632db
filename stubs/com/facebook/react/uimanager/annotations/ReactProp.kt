// Stand-in for React Native 0.81's @ReactProp.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(val name: String, val defaultBoolean: Boolean = false)
