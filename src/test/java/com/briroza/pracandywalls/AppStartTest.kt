/*
 * Checks what starting the app and its main screen set up: the updates notification channel, the
 * React Native flags the app forces, the host's component name and Fabric setting, both native
 * modules, and the current activity.
 */
package com.briroza.pracandywalls

import android.app.NotificationManager
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : JsSide() {

  @Test
  fun appStartCreatesUpdatesChannelAndAppliesTheAppsFlags() {
    // getNotificationChannel gives null for an unknown id, so the name check throws unless app
    // start made this channel.
    val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("updates")
    assertEquals("New wallpapers and updates", channel.name)
    assertEquals("New wallpaper drops and app news from PracandyWalls", channel.description)
    assertTrue(ReactNativeFeatureFlags.sweepActiveTouchOnChildNativeGesturesAndroid())
    assertTrue(ReactNativeFeatureFlags.useShadowNodeStateOnClone())
  }

  @Test
  fun mainScreenStartsTheHostWithBothModules() {
    val activity = launch()
    val delegate = activity.reactActivityDelegate
    assertEquals("PracandyWalls", delegate.mainComponentName)
    assertTrue(delegate.isFabricEnabled())
    assertEquals("WallpaperModule", module<WallpaperModule>().getName())
    assertEquals("ReviewModule", module<ReviewModule>().getName())
    assertSame(activity, reactContext.currentActivity)
  }
}
