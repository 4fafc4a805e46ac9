/*
 * Starts the app process: it loads React Native, forces the app's own feature flags and registers
 * one notification channel. The React host is built lazily from the autolinked packages plus
 * WallpaperPackage, so it is created on the first read of reactHost rather than when the
 * Application is constructed.
 */
package com.briroza.pracandywalls

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Local packages that are not autolinked are added manually.
          add(WallpaperPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
    // Apply the app's own feature flag overrides.
    ReactNativeFeatureFlags
      .dangerouslyForceOverride(PracandyFeatureFlags())
    createNotificationChannel()
  }

  // Channel for new-wallpaper / app-update notifications (API 26+).
  private fun createNotificationChannel() {
    // Notification channels only exist from API 26 (Android O), so older devices skip channel
    // setup entirely.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Notifications must name the id "updates" to post here; the second argument is the channel
    // name users see in settings.
    val channel = NotificationChannel(
      "updates",
      "New wallpapers and updates",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "New wallpaper drops and app news from PracandyWalls"
    }
    // Creating a channel whose id already exists does not add a second one, so running this on
    // every process start is allowed.
    getSystemService(NotificationManager::class.java)
      .createNotificationChannel(channel)
  }
}
