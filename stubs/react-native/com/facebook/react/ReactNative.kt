// Stand-in for React Native's com.facebook.react package: React Native's native libraries can't
// load on this JVM, so the host here starts no JavaScript and only serves the native modules.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlagsDefaults

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactHost {
  val currentReactContext: ReactContext?

  /** Starts the instance once: one context of the application and the modules of every package. */
  fun start()

  fun onHostResume(activity: Activity)

  fun onHostDestroy(activity: Activity)
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {

  open fun isFabricEnabled(): Boolean = false

  val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  fun onCreate() = reactHost.start()

  fun onResume() = reactHost.onHostResume(activity)

  /** React Native keeps the current activity while it is paused. */
  fun onPause() {}

  fun onDestroy() = reactHost.onHostDestroy(activity)
}

/** The autolinked packages: none, as no JavaScript dependency is in this project. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** Applies React Native's new-architecture defaults; there are no native libraries to load. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    ReactNativeFeatureFlags.dangerouslyForceOverride(ReactNativeNewArchitectureFeatureFlagsDefaults(true))
  }
}
