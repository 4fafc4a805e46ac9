// Stand-in for React Native's com.facebook.react.defaults package: React Native's native libraries
// can't load on this JVM.
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean
    get() = ReactNativeFeatureFlags.enableFabricRenderer()
}

class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    private val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName) {
  override fun isFabricEnabled(): Boolean = fabricEnabled
}

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      object : ReactHost {
        override var currentReactContext: ReactContext? = null

        // Unlike React Native's host, which starts asynchronously and loads the JavaScript bundle,
        // this builds the context and all packages' modules at once and loads no JavaScript.
        override fun start() {
          if (currentReactContext != null) return
          val reactContext = ReactApplicationContext(context)
          reactContext.nativeModules = packageList.flatMap { it.createNativeModules(reactContext) }
          currentReactContext = reactContext
        }

        override fun onHostResume(activity: Activity) {
          currentReactContext?.currentActivity = activity
        }

        override fun onHostDestroy(activity: Activity) {
          currentReactContext?.takeIf { it.currentActivity === activity }?.currentActivity = null
        }
      }
}
