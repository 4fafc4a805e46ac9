package com.briroza.pracandywalls

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * ReviewModule
 *
 * Wraps Google Play's In-App Review API (Play Core) so JS can ask the user to
 * rate the app.
 *
 * API:
 *   ReviewModule.isPlayInstall(): Promise<boolean>   // true only if Play installed it
 *   ReviewModule.requestReview(): Promise<boolean>   // resolves after the flow ends
 */
class ReviewModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"
  }

  override fun getName(): String = "ReviewModule"

  /**
   * True only when the installer package name is the Play Store. Any failure
   * resolves false.
   */
  @ReactMethod
  fun isPlayInstall(promise: Promise) {
    try {
      val pm = reactApplicationContext.packageManager
      val pkg = reactApplicationContext.packageName
      // getInstallerPackageName is deprecated from API 30 (R), so getInstallSourceInfo is used
      // there instead.
      val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        pm.getInstallSourceInfo(pkg).installingPackageName
      } else {
        @Suppress("DEPRECATION")
        pm.getInstallerPackageName(pkg)
      }
      // A null installer (sideloaded or installed over adb) compares unequal, so it resolves
      // false.
      promise.resolve(installer == PLAY_STORE_PACKAGE)
    } catch (e: Exception) {
      // getInstallSourceInfo can throw NameNotFoundException; every exception counts as not a Play
      // install.
      promise.resolve(false)
    }
  }

  /**
   * Trigger Play's in-app review dialog if eligible. Both promise callbacks
   * resolve (no reject path).
   */
  @ReactMethod
  fun requestReview(promise: Promise) {
    // Captured before the async request, so the flow launches on the Activity that was current at
    // call time.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      // No Activity to attach to.
      promise.resolve(false)
      return
    }

    val manager = ReviewManagerFactory.create(reactApplicationContext)
    val requestInfo = manager.requestReviewFlow()
    // Every path resolves the promise exactly once; a failed request resolves false.
    requestInfo.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        promise.resolve(false)
        return@addOnCompleteListener
      }
      // launchReviewFlow is started on the UI thread.
      UiThreadUtil.runOnUiThread {
        val reviewInfo = task.result
        val launch = manager.launchReviewFlow(activity, reviewInfo)
        // Play does not report whether the dialog appeared or a rating was given, so true only
        // means the flow finished.
        launch.addOnCompleteListener {
          // Resolve true once the flow ends, whatever its outcome.
          promise.resolve(true)
        }
      }
    }
  }
}
