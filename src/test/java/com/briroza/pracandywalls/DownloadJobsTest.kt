/*
 * Drives the module's download-based methods against a local HTTPS server that answers from
 * responses each test registers by path. It then reads the results from Robolectric's wallpaper,
 * content-resolver, package and activity shadows, and from the cache folders. Setup makes one
 * self-signed localhost certificate, serves with it and makes HttpsURLConnection trust it by
 * default. A route must be set before the call that fetches it, and an unrouted path gets a 404.
 */
package com.briroza.pracandywalls

import android.app.WallpaperManager
import android.app.WallpaperManager.FLAG_LOCK
import android.app.WallpaperManager.FLAG_SYSTEM
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore.Images.Media
import com.facebook.react.bridge.WritableMap
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

class DownloadJobsTest : JsSide() {
  private val server = MockWebServer()
  /**
   * Canned responses keyed by URL path; the dispatcher reads them on each request, so a route set
   * mid-test applies to the next fetch and a later route for the same path replaces the earlier
   * one.
   */
  private val routes = HashMap<String, MockResponse>()
  private lateinit var wallpaper: WallpaperModule

  @Before
  fun serveHttpsOnLocalhost() {
    val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory())
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = routes[request.url.encodedPath] ?: MockResponse.Builder().code(404).build()
    }
    server.start()
    // A process-wide default, set again before every test, that trusts this one certificate only.
    HttpsURLConnection.setDefaultSSLSocketFactory(
        HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build().sslSocketFactory())
    // As on a device, a body that is no image decodes to null.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    launch()
    wallpaper = module()
  }

  @After
  fun stopServer() = server.close()

  private fun url(path: String) = "https://localhost:${server.port}$path"

  private fun route(path: String, body: ByteArray, code: Int = 200) {
    routes[path] = MockResponse.Builder().code(code).body(Buffer().write(body)).build()
  }

  /** The server takes the request and never answers. */
  private fun stall(path: String) {
    // Stalls before the headers, so the client waits out its read timeout; JsSide.idleUntil waits
    // longer than that.
    routes[path] = MockResponse.Builder().onResponseStart(SocketEffect.Stall).build()
  }

  private fun redirect(path: String, location: String) {
    routes[path] = MockResponse.Builder().code(302).addHeader("Location", location).build()
  }

  private fun image(format: String, width: Int, height: Int): ByteArray =
      ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

  private fun wallpaperSize(which: Int) = shadowOf(WallpaperManager.getInstance(app)).getBitmap(which)?.let { "${it.width}x${it.height}" }

  @Test
  fun setWallpaperSetsTheChosenScreensAtTheImageSize() {
    // Expected home/lock sizes after each call, which build on the calls before: lock stays null
    // after home, home keeps 40x30 after lock, and the unknown screen desk changes home only,
    // leaving lock at 16x12.
    val screens = listOf(
        Triple("home", "40x30", "40x30/null"),
        Triple("lock", "20x10", "40x30/20x10"),
        Triple("both", "16x12", "16x12/16x12"),
        Triple("desk", "8x6", "8x6/16x12"))
    for ((screen, size, homeAndLock) in screens) {
      val (width, height) = size.split("x").map { it.toInt() }
      route("/$screen.png", image("png", width, height))
      assertEquals(screen, "Success", call { wallpaper.setWallpaper(url("/$screen.png"), screen, it) }.value)
      assertEquals(screen, homeAndLock, "${wallpaperSize(FLAG_SYSTEM)}/${wallpaperSize(FLAG_LOCK)}")
    }

    route("/text", "no image".toByteArray())
    stall("/stalled")
    for (path in listOf("/text", "/stalled")) {
      assertEquals(path, "ERROR", call { wallpaper.setWallpaper(url(path), "home", it) }.rejectCode)
    }
  }

  @Test
  fun setCroppedWallpaperSetsTheCropAtTheDisplaySize() {
    route("/photo.jpg", image("jpg", 400, 200))
    // Crops are fractions of the 400 x 200 image: 0.5 × 400 by 0.5 × 200 gives 200 x 100, and the
    // second crop starts at x 0.9 × 400 = 360, so only 40 pixels of width remain; the test expects
    // 40 x 4 despite the negative y.
    val crops = listOf(listOf(0.25, 0.5, 0.5, 0.5) to "200 x 100", listOf(0.9, -0.2, 0.5, 0.01) to "40 x 4")
    val display = app.resources.displayMetrics.let { "${it.widthPixels} x ${it.heightPixels}" }
    for ((crop, region) in crops) {
      val (x, y, width, height) = crop
      assertEquals("Success", call { wallpaper.setCroppedWallpaper(url("/photo.jpg"), "lock", x, y, width, height, it) }.value)
      val bitmap = shadowOf(WallpaperManager.getInstance(app)).getBitmap(FLAG_LOCK)!!
      // Robolectric's bitmap shadow records how a bitmap was made, here the crop region scaled to
      // the display with filtering.
      assertEquals("Bitmap ($region) scaled to $display with filter true", shadowOf(bitmap).description)
    }

    route("/text", "no image".toByteArray())
    assertEquals("CROP_WALLPAPER_ERROR", call { wallpaper.setCroppedWallpaper(url("/text"), "home", 0.0, 0.0, 1.0, 1.0, it) }.rejectCode)
    // A failed crop must leave no temporary crop file behind in the cache.
    assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("wallpaper_crop_") })
  }

  @Test
  fun saveToGalleryFitsTheImageAndPublishesAJpeg() {
    route("/photo.png", image("png", 400, 300))
    // 400 x 300 fitted into 200 x 200 scales by 0.5 to 200x150, while a 1000 bound leaves it at
    // 400x300, so the image is never enlarged; the title a/b c becomes a_b_c in the name.
    for ((id, bound, name) in listOf(Triple(1, 200.0, "a_b_c_200x150"), Triple(2, 1000.0, "a_b_c_400x300"))) {
      val item = Uri.parse("${Media.EXTERNAL_CONTENT_URI}/$id")
      val jpeg = ByteArrayOutputStream()
      shadowOf(app.contentResolver).registerOutputStream(item, jpeg)
      assertEquals(item.toString(), call { wallpaper.saveToGallery(url("/photo.png"), "a/b c", bound, bound, it) }.value)
      val insert = shadowOf(app.contentResolver).insertStatements.last()
      assertEquals(Media.EXTERNAL_CONTENT_URI, insert.uri)
      with(insert.contentValues) {
        assertEquals("pracandywalls_$name.jpg", getAsString(Media.DISPLAY_NAME))
        assertEquals("image/jpeg", getAsString(Media.MIME_TYPE))
        assertEquals("Pictures/PracandyWalls", getAsString(Media.RELATIVE_PATH))
        // MediaStore hides a pending item from other apps; the insert marks it pending and the
        // update checked below clears it after the bytes are written.
        assertEquals(1, getAsInteger(Media.IS_PENDING))
      }
      // Every JPEG file starts with the FF D8 start-of-image marker.
      assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.toByteArray().take(2))
      val update = shadowOf(app.contentResolver).updateStatements.last()
      assertEquals(item to 0, update.uri to update.contentValues.getAsInteger(Media.IS_PENDING))
    }
    stall("/stalled")
    for (path in listOf("/missing.png", "/stalled")) {
      assertEquals(path, "SAVE_ERROR", call { wallpaper.saveToGallery(url(path), "x", 0.0, 0.0, it) }.rejectCode)
    }
  }

  @Test
  fun shareWallpaperSharesHttpsImagesByTheirDecodedType() {
    val shared = File(app.cacheDir, "shared_wallpapers").apply { mkdirs() }
    val stale = File(shared, "wallpaper-old.png").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
    // The path has no extension, so the MIME type and file extension must come from the decoded
    // image.
    for ((format, mimeType) in listOf("png" to "image/png", "jpg" to "image/jpeg")) {
      route("/original", image(format, 30, 20))
      assertNull(call { wallpaper.shareWallpaper(url("/original"), it) }.rejectCode)
      assertChooserSends("Share original wallpaper", mimeType, shared.listFiles()!!.single { it.extension == format })
    }
    assertFalse(stale.exists())

    route("/text", "no image".toByteArray())
    for (link in listOf("http://localhost:${server.port}/original", url("/text"))) {
      assertEquals(link, "SHARE_ERROR", call { wallpaper.shareWallpaper(link, it) }.rejectCode)
    }
    // Only the PNG and JPEG from the loop remain; the rejected calls leave no file.
    assertEquals(2, shared.list()!!.size)
  }

  @Test
  fun downloadsFollowUpToFiveHttpsRedirectsByHand() {
    route("/original", image("png", 30, 20))
    redirect("/hop1", url("/original"))
    // Each relative Location resolves against /hopN to /hop(N-1), so /hop5 reaches /original after
    // five redirects, six requests in all.
    for (hop in 2..6) redirect("/hop$hop", "hop${hop - 1}")
    val plain = MockWebServer().apply { dispatcher = server.dispatcher; start() }
    redirect("/to-http", "http://localhost:${plain.port}/original")
    assertNull(call { wallpaper.shareWallpaper(url("/hop5"), it) }.rejectCode)
    assertEquals(6, server.requestCount)
    for (path in listOf("/hop6", "/to-http")) {
      assertEquals(path, "SHARE_ERROR", call { wallpaper.shareWallpaper(url(path), it) }.rejectCode)
    }
    // /hop6 adds six requests before its sixth redirect is refused, and /to-http adds one, since
    // the switch to http is refused without fetching: 6 + 6 + 1 = 13.
    assertEquals(13, server.requestCount)
    // plain shares the same routes and would serve the image, so zero requests shows the http hop
    // was never followed.
    assertEquals(0, plain.requestCount)
    plain.close()
  }

  @Test
  fun downloadAndInstallUpdateOpensTheInstallerForThisAppsPackageOnly() {
    val apk = File("target/pracandywalls.ap_").readBytes()
    route("/update.apk", apk)
    fun update(path: String, fileName: String) = call { wallpaper.downloadAndInstallUpdate(url(path), fileName, it) }
    // JsSide resets the install permission to false, so this call fails; the next fails because no
    // activity handles the install intent yet.
    assertEquals("UPDATE_INSTALL_ERROR", update("/update.apk", "v2.apk").rejectCode)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("UPDATE_INSTALL_ERROR", update("/update.apk", "v2.apk").rejectCode)

    // The requested name ../Pracandy v2.apk is expected saved with its slash and space turned to
    // underscores, so the file stays inside updates.
    val file = File(app.cacheDir, "updates/.._Pracandy_v2.apk")
    val apkUri = Uri.parse("content://com.briroza.pracandywalls.fileprovider/updates/${file.name}")
    val install = Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive")
    val installer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.packageinstaller"; name = "InstallStart" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(install, installer)
    val events = ArrayList<List<Any?>>()
    // Events sent through a JavaScript module proxy arrive here as the method name followed by its
    // arguments: emit, the event name, the map.
    reactContext.jsModuleListener = { method, args -> events += listOf(method) + args }
    assertEquals("Installer opened", update("/update.apk", "../Pracandy v2.apk").value)
    assertArrayEquals(apk, file.readBytes())
    val progress = events.map { it.take(2) + (it[2] as WritableMap).run { getDouble("downloadedBytes") to getDouble("totalBytes") } }
    val size = apk.size.toDouble()
    // Exactly two progress events: none downloaded, then all of it, each against the full size.
    assertEquals(listOf(listOf("emit", "UpdateDownloadProgress", 0.0 to size), listOf("emit", "UpdateDownloadProgress", size to size)), progress)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(install.action to install.data, started.action to started.data)
    assertEquals(install.type, started.type)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags)

    route("/other.apk", "no package".toByteArray())
    route("/broken.apk", apk, 500)
    for (path in listOf("/other.apk", "/broken.apk")) {
      // A body that is not a package and a server error both fail even with the installer in
      // place.
      assertEquals(path, "UPDATE_INSTALL_ERROR", update(path, path.drop(1)).rejectCode)
    }
    assertFalse(File(app.cacheDir, "updates/other.apk").exists())
  }
}
