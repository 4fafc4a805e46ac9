package com.briroza.pracandywalls

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.atomic.AtomicInteger
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the JavaScript side: launches the main screen and calls the modules its host serves. */
@RunWith(RobolectricTestRunner::class)
abstract class JsSide {
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  val reactContext: ReactContext
    get() = app.reactHost.currentReactContext!!

  lateinit var screen: ActivityController<MainActivity>

  fun launch(): MainActivity {
    screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    return screen.get()
  }

  inline fun <reified T : NativeModule> module(): T = reactContext.getNativeModule(T::class.java)!!

  /** Calls a @ReactMethod with a Promise and waits for it while idling the main looper. */
  fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also { method(it); idleUntil { it.settled.get() > 0 } }

  fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(2)
    } while (!done())
    shadowOf(Looper.getMainLooper()).idle()
  }

  class JsPromise : Promise {
    val settled = AtomicInteger()
    @Volatile var value: Any? = null
    @Volatile var rejectCode: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      settled.incrementAndGet()
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      rejectCode = code
      settled.incrementAndGet()
    }
  }
}
