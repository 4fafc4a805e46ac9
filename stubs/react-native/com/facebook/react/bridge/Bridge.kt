// Stand-in for React Native's com.facebook.react.bridge package: React Native's native libraries
// can't load on this JVM, so no JavaScript runs and calls to it reach jsModuleListener.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null

  /** Stands for the JavaScript side: receives each call on a JavaScript module, by method name. */
  var jsModuleListener: ((method: String, args: List<Any?>) -> Unit)? = null

  /** Set by the host once it runs. */
  internal var nativeModules: List<NativeModule>? = null

  fun hasActiveReactInstance(): Boolean = nativeModules != null

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
      nativeModules?.filterIsInstance(moduleClass)?.firstOrNull()

  fun <T> getJSModule(moduleClass: Class<T>): T =
      moduleClass.cast(
          Proxy.newProxyInstance(moduleClass.classLoader, arrayOf(moduleClass)) { _, method, args ->
            jsModuleListener?.invoke(method.name, args?.toList().orEmpty())
            null
          })
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
    NativeModule

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun getString(key: String): String? = values[key] as String?

  fun getInt(key: String): Int = values[key] as Int

  fun getDouble(key: String): Double = values[key] as Double
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
}
