/*
 * Covers the module methods that need no network: haptic feedback on the current activity's decor
 * view, account-data export and pruning, the app version, the install permission and its settings
 * screen, and the review module's Play install check and review request. Each test launches the
 * main screen, since the host and its modules only exist after that.
 */
package com.briroza.pracandywalls

import android.os.Looper
import android.provider.Settings
import android.view.HapticFeedbackConstants.CONFIRM
import android.view.HapticFeedbackConstants.CONTEXT_CLICK
import android.view.HapticFeedbackConstants.REJECT
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocalJobsTest : JsSide() {

  @Test
  fun hapticReachesTheDecorViewOfTheCurrentActivityOnly() {
    val decor = shadowOf(launch().window.decorView)
    val wallpaper = module<WallpaperModule>()
    // confirm comes last so the decor holds CONFIRM, which the later reject would change if it
    // still arrived; swipe maps to CONTEXT_CLICK.
    for ((kind, feedback) in listOf("confirm" to CONFIRM, "reject" to REJECT, "swipe" to CONTEXT_CLICK, "confirm" to CONFIRM)) {
      wallpaper.haptic(kind)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(kind, feedback, decor.lastHapticFeedbackPerformed())
    }
    screen.pause().stop().destroy()
    // Destroying the screen clears the host's current activity, so the reject below has no view to
    // reach.
    assertNull(reactContext.currentActivity)
    wallpaper.haptic("reject")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(CONFIRM, decor.lastHapticFeedbackPerformed())
  }

  @Test
  fun shareAccountDataExportsTheJsonAndPrunesOldExports() {
    val exports = File(app.cacheDir, "account_exports").apply { mkdirs() }
    fun export(name: String, ageMinutes: Int) =
        File(exports, name).apply { writeText("{}"); setLastModified(System.currentTimeMillis() - ageMinutes * 60_000L) }
    // 16 and 14 minutes old: the first must be pruned and the second kept, so the age limit lies
    // between them.
    export("stale-at-start.json", 16)
    val recent = export("recent.json", 14)
    launch()
    val wallpaper = module<WallpaperModule>()
    // Unfinished JSON and a top-level array both reject.
    for (json in listOf("{\"email\": ", "[{\"email\": \"a@b.c\"}]")) {
      assertEquals(json, "EXPORT_ERROR", call { wallpaper.shareAccountData(json, it) }.rejectCode)
    }
    assertEquals(listOf(recent), exports.listFiles()!!.toList())

    export("stale-before-export.json", 20)
    val json = "{\"email\": \"a@b.c\", \"favorites\": [7, 9]}"
    assertNull(call { wallpaper.shareAccountData(json, it) }.rejectCode)
    // single fails unless the 20-minute file is pruned and exactly one new export was written.
    val file = exports.listFiles()!!.single { it != recent }
    assertTrue(file.name, file.name.matches(Regex("pracandy-account-.*\\.json")))
    assertEquals(json, file.readText())
    assertChooserSends("Export account data", "application/json", file)
  }

  @Test
  fun getAppVersionResolvesTheReleaseVersion() {
    launch()
    val version = call { module<WallpaperModule>().getAppVersion(it) }.value as WritableMap
    assertEquals("1.0.25", version.getString("versionName"))
    assertEquals(26, version.getInt("versionCode"))
  }

  @Test
  fun installPermissionIsTheDevicesAnswerAndItsSettingsOpenForThisApp() {
    launch()
    val wallpaper = module<WallpaperModule>()
    // JsSide resets the permission to false before each test.
    assertEquals(false, call { wallpaper.canRequestPackageInstalls(it) }.value)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, call { wallpaper.canRequestPackageInstalls(it) }.value)

    assertEquals(true, call { wallpaper.openInstallPermissionSettings(it) }.value)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.briroza.pracandywalls", settings.dataString)
  }

  @Test
  fun isPlayInstallOnlyWhenThePlayStoreInstalledTheApp() {
    launch()
    val review = module<ReviewModule>()
    // With no install source recorded the answer is false; only the Play Store's installer name
    // gives true.
    assertEquals(false, call { review.isPlayInstall(it) }.value)
    for ((installer, fromPlay) in listOf("com.android.vending" to true, "com.example.store" to false)) {
      shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
      assertEquals(installer, fromPlay, call { review.isPlayInstall(it) }.value)
    }
  }

  @Test
  fun requestReviewResolvesFalseOnceWithoutPlayStoreOrActivity() {
    launch()
    val review = module<ReviewModule>()
    val promise = call { review.requestReview(it) }
    assertEquals(false, promise.value)
    // Waiting and idling again shows the promise is not settled a second time later.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, promise.settled.get())

    screen.pause().stop().destroy()
    assertEquals(false, call { review.requestReview(it) }.value)
  }
}
