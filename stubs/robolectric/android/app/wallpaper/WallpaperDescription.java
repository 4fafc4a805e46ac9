// Stand-in for android.app.wallpaper.WallpaperDescription, a class of SDK 36 that the SDK 35 jar
// lacks: Robolectric 4.18.1's ShadowWallpaperManager declares fields of this type and can't load
// without it. On the test class path only.
package android.app.wallpaper;

public class WallpaperDescription {}
