// Stand-in for React Native 0.81's DeviceEventManagerModule: the event emitter's interface,
// which ReactContext.getJSModule records.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
