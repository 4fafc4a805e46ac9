package com.briroza.pracandywalls

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's local native modules, which MainApplication adds to the autolinked packages. */
class WallpaperPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(WallpaperModule(reactContext), ReviewModule(reactContext))
}
