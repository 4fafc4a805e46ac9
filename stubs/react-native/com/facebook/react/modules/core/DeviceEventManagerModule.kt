// Stand-in for React Native's DeviceEventManagerModule: React Native's native libraries can't load
// on this JVM. Events go to the context's JavaScript listener (ReactContext.jsModuleListener).
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
