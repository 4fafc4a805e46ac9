package com.briroza.pracandywalls

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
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

  /**
   * Each test starts from a fresh device, but FileProvider keeps its roots per authority (its
   * folders change per test) and Robolectric keeps the install permission for the whole JVM.
   */
  @Before
  fun startFromAFreshDevice() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
  }

  fun launch(): MainActivity {
    screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    return screen.get()
  }

  inline fun <reified T : NativeModule> module(): T = reactContext.getNativeModule(T::class.java)!!

  /** Calls a @ReactMethod with a Promise and waits for it while idling the main looper. */
  fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also { method(it); idleUntil { it.settled.get() > 0 } }

  /** Waits longer than the downloads' 60 s read timeout, so a stalled server fails the call, not the test. */
  fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 90_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(2)
    } while (!done())
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The next started activity is a chooser titled [title] around an ACTION_SEND of [file] as [type]. */
  fun assertChooserSends(title: String, type: String, file: File) {
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals(type, send.type)
    val uri = Uri.parse("content://com.briroza.pracandywalls.fileprovider/${file.parentFile!!.name}/${file.name}")
    assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    assertEquals(uri, send.clipData!!.getItemAt(0).uri)
    assertNotEquals(0, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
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
