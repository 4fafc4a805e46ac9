/*
 * Exposes native Android work to a React Native JavaScript layer: applying, cropping, saving and
 * sharing wallpapers fetched by URL, exporting account JSON through the share sheet, haptic
 * feedback, and downloading and launching an app update package. Slow work is queued on one
 * single-thread executor, so downloads, decodes and cache cleanup from different calls run one at
 * a time in arrival order. Promises settle from that worker, or from the UI thread when an
 * activity has to be started. Remote files go through downloadRemoteFile, which follows redirects
 * itself and enforces scheme and size limits; bitmaps come from two-pass decodes sized by
 * calculateInSampleSize. Temporary files live in per-feature folders under the cache directory and
 * are removed on failure or pruned by age.
 */
package com.briroza.pracandywalls

import android.app.WallpaperManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class WallpaperModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Single thread means every queued task waits for the one before it, so a long update download
     * delays a later setWallpaper until it finishes or times out.
     */
    private val executor = Executors.newSingleThreadExecutor()

    companion object {
        // 15 * 60 * 1000 = 900,000 ms, so an export written 16 minutes ago (960,000 ms) is deleted
        // by the next prune.
        private const val ACCOUNT_EXPORT_TTL_MS = 15 * 60 * 1000L

        // Every download uses these, so a stalled server can't hold the executor.
        private const val CONNECT_TIMEOUT_MS = 15_000
        // The read timeout bounds the wait for each read rather than the whole transfer, so a slow
        // but steady download can run well past 60 seconds.
        private const val READ_TIMEOUT_MS = 60_000
    }

    init {
        // Queued rather than run inline so module construction does no disk I/O on the thread that
        // creates the module.
        executor.execute { removeStaleAccountExports() }
    }

    private fun removeStaleAccountExports() {
        // listFiles returns null when the folder does not exist yet, so the safe calls turn the
        // first prune into a no-op.
        File(reactApplicationContext.cacheDir, "account_exports")
            .listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > ACCOUNT_EXPORT_TTL_MS }
            ?.forEach { it.delete() }
    }

    override fun getName(): String {
        return "WallpaperModule"
    }

    @ReactMethod
    fun haptic(kind: String) {
        // With no foreground activity the call returns silently; there is no promise, so
        // JavaScript gets no signal either way.
        val activity = reactApplicationContext.currentActivity ?: return
        // performHapticFeedback works on a view, so it is posted to the UI thread.
        UiThreadUtil.runOnUiThread {
            // Any other string, including an empty one, gets CONTEXT_CLICK.
            val feedback = when (kind) {
                // CONFIRM and REJECT need API 30; older versions fall back to LONG_PRESS.
                "confirm" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS
                "reject" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
                else -> HapticFeedbackConstants.CONTEXT_CLICK
            }
            // A missing window or decor view skips the feedback without error.
            activity.window?.decorView?.performHapticFeedback(feedback)
        }
    }

    @ReactMethod
    fun shareAccountData(json: String, promise: Promise) {
        executor.execute {
            var exportFile: File? = null
            try {
                // Kotlin's toByteArray encodes as UTF-8, so the cap is 8,388,608 encoded bytes,
                // not characters; a failure throws IllegalArgumentException, caught below as
                // EXPORT_ERROR.
                require(json.toByteArray().size <= 8 * 1024 * 1024) { "Export is too large" }
                // Parsed only to validate; malformed JSON throws here before any file exists.
                org.json.JSONObject(json)
                val directory = File(reactApplicationContext.cacheDir, "account_exports").apply { mkdirs() }
                // Pruning runs before the new file is created, so the fresh export can never be
                // removed by it.
                removeStaleAccountExports()
                // createTempFile inserts a unique random part into the name, so successive exports
                // never overwrite each other.
                val file = File.createTempFile("pracandy-account-", ".json", directory)
                // Recorded before writing so the outer catch can delete a partly written file.
                exportFile = file
                file.writeText(json, Charsets.UTF_8)
                // getUriForFile throws when the authority or this cache path is not configured for
                // FileProvider, which lands in the outer catch and deletes the file.
                val uri = FileProvider.getUriForFile(
                    reactApplicationContext,
                    reactApplicationContext.packageName + ".fileprovider",
                    file,
                )
                // The worker task ends here; the promise is settled later from the UI thread.
                UiThreadUtil.runOnUiThread {
                    try {
                        val intent = Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "application/json"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                // Attaching the URI as clipData lets the read grant travel with
                                // the send intent through the chooser, since a grant flag does not
                                // cover a URI carried only in extras.
                                clipData = ClipData.newRawUri("Account data", uri)
                                // Assignment replaces any flags the intent already had instead of
                                // adding to them.
                                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            },
                            "Export account data",
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK,
                        // added to the chooser above.
                        reactApplicationContext.startActivity(intent)
                        // Resolves once the chooser opens, not when a target is picked; the file
                        // stays until a later prune removes it after 15 minutes.
                        promise.resolve(null)
                    } catch (e: Exception) {
                        // A failed launch deletes the export at once instead of leaving it for the
                        // age-based prune.
                        file.delete()
                        promise.reject("EXPORT_ERROR", "Could not open account export", e)
                    }
                }
            } catch (e: Exception) {
                // exportFile is still null when the size check, JSON parse or folder step failed,
                // so there is nothing to delete then.
                exportFile?.delete()
                promise.reject("EXPORT_ERROR", "Could not prepare account export", e)
            }
        }
    }

    @ReactMethod
    fun shareWallpaper(url: String, promise: Promise) {
        executor.execute {
            var file: File? = null
            try {
                // A malformed URL makes the URL constructor throw, and any scheme other than https
                // fails require; both reject as SHARE_ERROR.
                require(URL(url).protocol == "https") { "Only HTTPS images can be shared" }
                val directory = File(reactApplicationContext.cacheDir, "shared_wallpapers").apply { mkdirs() }
                // Images older than 24 h (86,400,000 ms) are pruned on every share.
                directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }?.forEach { it.delete() }
                // The placeholder extension is replaced once the real image type is known from the
                // downloaded bytes.
                file = File.createTempFile("wallpaper-", ".image", directory)
                // Capped at 100 MiB (104,857,600 bytes), and the HTTPS check is repeated on every
                // redirect hop.
                downloadRemoteFile(url, file, "PracandyWalls-share", 100 * 1024 * 1024L, true)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Bounds-only decoding reads the header without allocating pixels; the return
                // value is null but outWidth, outHeight and outMimeType are filled.
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                // A body that is not an image, such as an HTML page served with status 200, leaves
                // the width at -1 and the type null, so it is rejected and the catch deletes it.
                require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType != null) { "The downloaded file is not an image" }
                val mimeType = bounds.outMimeType
                // The type comes from the decoded header, not from the URL, so a PNG served under
                // a .jpg URL still gets "png".
                val extension = when (mimeType) {
                    "image/jpeg" -> "jpg"
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    else -> "image"
                }
                // For example "wallpaper-123.image" with image/png becomes "wallpaper-123.png";
                // unknown types keep ".image", so shareFile equals file and the rename is skipped.
                val shareFile = File(directory, "${file.nameWithoutExtension}.$extension")
                if (shareFile != file && !file.renameTo(shareFile)) throw IllegalStateException("Could not prepare image")
                // Reassigned so the outer catch deletes the renamed file if getUriForFile fails.
                file = shareFile
                val uri = FileProvider.getUriForFile(
                    reactApplicationContext,
                    reactApplicationContext.packageName + ".fileprovider",
                    shareFile,
                )
                UiThreadUtil.runOnUiThread {
                    try {
                        reactApplicationContext.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = mimeType
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    clipData = ClipData.newRawUri("Wallpaper", uri)
                                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                },
                                "Share original wallpaper",
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        )
                        promise.resolve(null)
                    } catch (e: Exception) {
                        // The image is not deleted here; it stays in the cache until a later share
                        // prunes it after 24 hours.
                        promise.reject("SHARE_ERROR", "Could not open sharing", e)
                    }
                }
            } catch (e: Exception) {
                file?.delete()
                promise.reject("SHARE_ERROR", "Could not prepare the original image. Please try again.", e)
            }
        }
    }

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        // Returns literals written in this method rather than reading the installed package, so no
        // background thread is needed.
        val result = Arguments.createMap().apply {
            putString("versionName", "1.0.25")
            putInt("versionCode", 26)
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun canRequestPackageInstalls(promise: Promise) {
        try {
            // Below API 26 there is no per-app install permission to query, so the method resolves
            // true without checking anything.
            promise.resolve(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    reactApplicationContext.packageManager.canRequestPackageInstalls()
                } else {
                    true
                },
            )
        } catch (e: Exception) {
            promise.reject("INSTALL_PERMISSION_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            // API 26 and later open the unknown-sources page for this package through a "package:"
            // URI; older versions open the general security settings.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${reactApplicationContext.packageName}"),
                )
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            // Resolves once the settings screen starts, not when the user grants anything; callers
            // must recheck with canRequestPackageInstalls.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("INSTALL_SETTINGS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun downloadAndInstallUpdate(url: String, fileName: String, promise: Promise) {
        executor.execute {
            try {
                // Checked before downloading so no package is fetched that could not be installed.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !reactApplicationContext.packageManager.canRequestPackageInstalls()
                ) {
                    throw IllegalStateException("Install permission is required before updating.")
                }

                val updatesDir = File(reactApplicationContext.cacheDir, "updates")
                // mkdirs returns false when the folder already exists, so existence is tested
                // first.
                if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                    throw IllegalStateException("Could not create update cache.")
                }

                // The same sanitized name is reused across attempts, and the download opens the
                // file for writing from the start, so a new attempt replaces the previous file.
                val apkFile = File(updatesDir, safeApkFileName(fileName))
                // The callback runs on the executor thread and forwards each throttled progress
                // step as a JavaScript event.
                downloadFile(url, apkFile) { downloadedBytes, totalBytes ->
                    emitUpdateProgress(downloadedBytes, totalBytes)
                }
                // Verification runs before the installer opens; a package for another app is
                // deleted there and the promise is rejected.
                verifyUpdatePackage(apkFile)
                openApkInstaller(apkFile)
                // Resolves when the installer activity is launched, not when installation
                // finishes.
                promise.resolve("Installer opened")
            } catch (e: Exception) {
                promise.reject("UPDATE_INSTALL_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun setWallpaper(url: String, screen: String, promise: Promise) {
        executor.execute {
            try {
                // Decodes at full resolution: unlike the crop and gallery paths, no inSampleSize
                // is applied, so the bitmap has the image's full pixel dimensions.
                val inputStream = openImageStream(url)
                // use closes the stream even if decoding throws; decodeStream returns null for
                // undecodable data, which becomes the exception.
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalStateException("Could not decode wallpaper")

                try {
                    applyWallpaperBitmap(bitmap, screen)
                    promise.resolve("Success")
                } finally {
                    // setBitmap has already returned when this runs, so the pixels are freed
                    // whether it succeeded or threw.
                    bitmap.recycle()
                }
            } catch (e: Exception) {
                // e.message may be null, in which case JavaScript receives no message text.
                promise.reject("ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun setCroppedWallpaper(
        url: String,
        screen: String,
        cropX: Double,
        cropY: Double,
        cropWidth: Double,
        cropHeight: Double,
        promise: Promise
    ) {
        executor.execute {
            var bitmap: Bitmap? = null
            try {
                // The returned bitmap has exactly the display's pixel size.
                bitmap = decodeCroppedBitmap(url, cropX, cropY, cropWidth, cropHeight)
                applyWallpaperBitmap(bitmap, screen)
                promise.resolve("Success")
            } catch (e: Exception) {
                promise.reject("CROP_WALLPAPER_ERROR", e.message, e)
            } finally {
                // Also runs when applyWallpaperBitmap throws; bitmap stays null if decoding
                // failed.
                bitmap?.recycle()
            }
        }
    }

    @ReactMethod
    fun saveToGallery(url: String, wallpaperId: String, maxWidth: Double, maxHeight: Double, promise: Promise) {
        executor.execute {
            var bitmap: Bitmap? = null
            try {
                // toInt truncates, so 1080.7 becomes 1080; zero or negative limits turn off both
                // subsampling and the final scaling.
                bitmap = decodeBitmap(url, maxWidth.toInt(), maxHeight.toInt())
                // Resolves with the MediaStore content URI as a string.
                promise.resolve(writeBitmapToGallery(bitmap, wallpaperId).toString())
            } catch (e: Exception) {
                promise.reject("SAVE_ERROR", e.message, e)
            } finally {
                bitmap?.recycle()
            }
        }
    }

    /**
     * Events are emitted regardless of these calls; emitUpdateProgress checks only for an active
     * React instance.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Required by NativeEventEmitter.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required by NativeEventEmitter.
    }

    /**
     * The URL is fetched twice, because the first stream is consumed by the bounds pass and cannot
     * be rewound.
     */
    private fun decodeBitmap(url: String, maxWidth: Int, maxHeight: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the header cannot be read, the bounds stay at -1, calculateInSampleSize returns 1 and
        // the second decode's null result throws.
        openImageStream(url).use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = calculateInSampleSize(bounds, maxWidth, maxHeight)
        }
        val bitmap = openImageStream(url).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalStateException("Could not decode wallpaper")
        // For example a 4000x3000 image with a 1080x1920 limit gets sample size 1, then ratio
        // min(0.27, 0.64) = 0.27 scales it to 1080x810.
        return scaleToFit(bitmap, maxWidth, maxHeight)
    }

    private fun decodeCroppedBitmap(
        url: String,
        cropX: Double,
        cropY: Double,
        cropWidth: Double,
        cropHeight: Double
    ): Bitmap {
        // The temp file is deleted in the finally below whether or not downloading and decoding
        // succeed.
        val tempFile = File(
            reactApplicationContext.cacheDir,
            "wallpaper_crop_${System.currentTimeMillis()}.img"
        )

        // The timestamped file name cannot clash with another crop because the executor runs only
        // one task at a time.
        var decoder: BitmapRegionDecoder? = null
        try {
            // Uses the defaults, so redirects are followed but neither a byte cap nor the HTTPS
            // check applies.
            downloadRemoteFile(url, tempFile, "PracandyWalls-wallpaper")

            // BitmapRegionDecoder needs the whole file, which is why the image is downloaded to
            // disk instead of streamed.
            decoder = BitmapRegionDecoder.newInstance(tempFile.absolutePath, false)
                ?: throw IllegalStateException("Could not decode wallpaper region")

            // The crop values are fractions of the full image, clamped inside normalizedCropRect.
            val rect = normalizedCropRect(
                decoder.width,
                decoder.height,
                cropX,
                cropY,
                cropWidth,
                cropHeight
            )

            // The target is the display size in the current orientation.
            val displayMetrics = reactApplicationContext.resources.displayMetrics
            val targetWidth = displayMetrics.widthPixels.coerceAtLeast(1)
            val targetHeight = displayMetrics.heightPixels.coerceAtLeast(1)
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                // For example a 6000x8000 region and a 1080x1920 target: halves 3000x4000 allow 2,
                // then 1500x2000 allow 4, then 1000 < 1920 stops, so the region decodes at
                // 1500x2000.
                inSampleSize = calculateInSampleSize(
                    rect.width(),
                    rect.height(),
                    targetWidth,
                    targetHeight
                )
            }

            val croppedBitmap = decoder.decodeRegion(rect, options)
                ?: throw IllegalStateException("Could not crop wallpaper")

            // Scaling ignores aspect ratio, so a crop whose ratio differs from the screen's is
            // stretched.
            return scaleToExactSize(croppedBitmap, targetWidth, targetHeight)
        } finally {
            // Recycling the decoder and deleting the file run on success and failure alike.
            decoder?.recycle()
            tempFile.delete()
        }
    }

    private fun applyWallpaperBitmap(bitmap: Bitmap, screen: String) {
        val wallpaperManager = WallpaperManager.getInstance(reactApplicationContext)
        // "lock" targets only the lock screen, "both" targets home and lock, and any other value,
        // including an empty one, targets the home screen.
        val which = when (screen) {
            "lock" -> WallpaperManager.FLAG_LOCK
            "both" -> WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
            else -> WallpaperManager.FLAG_SYSTEM
        }
        // A null crop hint uses the whole bitmap; true allows the wallpaper to be backed up.
        wallpaperManager.setBitmap(bitmap, null, true, which)
    }

    /**
     * Finds the largest power of two that keeps both halved dimensions at or above the request:
     * 4000x3000 with a 1000x750 request goes 1, 2, 4 and stops when 375 < 750, returning 4 and a
     * 1000x750 decode.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        if (reqWidth <= 0 || reqHeight <= 0) return sampleSize
        val height = options.outHeight
        val width = options.outWidth
        if (height <= reqHeight && width <= reqWidth) return 1

        var halfHeight = height / 2
        var halfWidth = width / 2
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Applies the same rule to explicit dimensions, for region decoding where no Options bounds
     * exist.
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        if (reqWidth <= 0 || reqHeight <= 0) return sampleSize
        if (height <= reqHeight && width <= reqWidth) return 1

        var halfHeight = height / 2
        var halfWidth = width / 2
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * With a 4000x3000 image and fractions x 0.25, y 0.1, width 0.5, height 0.8, the result is
     * Rect(1000, 300, 3000, 2700).
     */
    private fun normalizedCropRect(
        imageWidth: Int,
        imageHeight: Int,
        cropX: Double,
        cropY: Double,
        cropWidth: Double,
        cropHeight: Double
    ): Rect {
        val normalizedX = cropX.coerceIn(0.0, 1.0)
        val normalizedY = cropY.coerceIn(0.0, 1.0)
        // The 0.02 floor keeps every crop at least 2% of each axis.
        val normalizedWidth = cropWidth.coerceIn(0.02, 1.0)
        val normalizedHeight = cropHeight.coerceIn(0.02, 1.0)

        // A NaN fraction survives coerceIn and makes roundToInt throw IllegalArgumentException,
        // which rejects the promise.
        val left = (normalizedX * imageWidth).roundToInt().coerceIn(0, imageWidth - 1)
        val top = (normalizedY * imageHeight).roundToInt().coerceIn(0, imageHeight - 1)
        // Crops that run past the edge shrink: x 0.9 and width 0.5 on 4000 px give left 3600 and
        // right 5600, clamped to 4000; the lower bound left + 1 keeps at least one pixel.
        val right = (left + (normalizedWidth * imageWidth).roundToInt()).coerceIn(left + 1, imageWidth)
        val bottom = (top + (normalizedHeight * imageHeight).roundToInt()).coerceIn(top + 1, imageHeight)

        return Rect(left, top, right, bottom)
    }

    /**
     * The input is recycled when a new bitmap is made, so callers must use only the returned one.
     */
    private fun scaleToExactSize(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0 || (bitmap.width == width && bitmap.height == height)) return bitmap
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }

    /**
     * Only shrinks, keeping aspect ratio; a bitmap already within both limits is returned
     * unchanged.
     */
    private fun scaleToFit(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        if (maxWidth <= 0 || maxHeight <= 0) return bitmap
        val ratio = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        if (ratio >= 1f) return bitmap
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
            true
        )
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }

    private fun writeBitmapToGallery(bitmap: Bitmap, wallpaperId: String): Uri {
        val resolver = reactApplicationContext.contentResolver
        // Characters outside letters, digits, underscore and hyphen become underscores, so "a/b 1"
        // becomes "a_b_1".
        val safeId = wallpaperId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val fileName = "pracandywalls_${safeId}_${bitmap.width}x${bitmap.height}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.WIDTH, bitmap.width)
            put(MediaStore.Images.Media.HEIGHT, bitmap.height)
        }

        val legacyFilePath: String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later the row goes into a Pictures subfolder through scoped storage,
            // and IS_PENDING 1 hides it from other apps until the bytes are written.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PracandyWalls")
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            legacyFilePath = null
        } else {
            @Suppress("DEPRECATION")
            val picturesDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PracandyWalls"
            )
            if (!picturesDir.exists() && !picturesDir.mkdirs()) {
                throw IllegalStateException("Could not create gallery folder")
            }
            // Older versions give MediaStore an absolute path in the public Pictures folder
            // through the DATA column.
            legacyFilePath = File(picturesDir, fileName).absolutePath
            @Suppress("DEPRECATION")
            values.put(MediaStore.Images.Media.DATA, legacyFilePath)
        }

        // insert returns null on failure, which becomes the exception.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Could not create gallery item")

        try {
            resolver.openOutputStream(uri)?.use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 96, output)) {
                    throw IllegalStateException("Could not save wallpaper")
                }
            } ?: throw IllegalStateException("Could not open gallery item")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishedValues = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                // Clearing IS_PENDING publishes the finished image to other apps.
                resolver.update(uri, publishedValues, null, null)
            } else {
                legacyFilePath?.let {
                    // Older versions rely on the media scanner so gallery apps index the new file.
                    MediaScannerConnection.scanFile(
                        reactApplicationContext,
                        arrayOf(it),
                        arrayOf("image/jpeg"),
                        null
                    )
                }
            }

            return uri
        } catch (e: Exception) {
            // The partial row is removed and the error rethrown, so the caller rejects with
            // SAVE_ERROR.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun safeApkFileName(fileName: String): String {
        // "app v2.apk" becomes "app_v2.apk" and "../x.apk" becomes ".._x.apk", so no path
        // separator survives and the file stays in the updates folder; names not ending in .apk,
        // ignoring case, fall back to the fixed name.
        val sanitized = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (sanitized.lowercase(Locale.ROOT).endsWith(".apk")) {
            sanitized
        } else {
            "pracandywalls-update.apk"
        }
    }

    private fun downloadFile(url: String, destination: File, onProgress: (Long, Long) -> Unit) {
        // Update downloads are HTTPS-only on every hop but have no byte cap.
        downloadRemoteFile(url, destination, "PracandyWalls-updater", httpsOnly = true, onProgress = onProgress)
    }

    private fun verifyUpdatePackage(apkFile: File) {
        @Suppress("DEPRECATION")
        val archiveInfo = reactApplicationContext.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
        // Only the package name is compared here.
        if (archiveInfo?.packageName != reactApplicationContext.packageName) {
            apkFile.delete()
            throw IllegalStateException("The downloaded update is not a valid package for this app.")
        }
    }

    private fun downloadRemoteFile(
        url: String,
        destination: File,
        userAgent: String,
        maxBytes: Long = Long.MAX_VALUE,
        httpsOnly: Boolean = false,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        var currentUrl = url
        var redirects = 0

        while (true) {
            // Checked on every loop pass, so an https URL that redirects to http fails when
            // httpsOnly is set.
            if (httpsOnly && URL(currentUrl).protocol != "https") {
                throw IllegalArgumentException("Only HTTPS downloads are allowed")
            }
            val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                // Redirects are handled in this loop so the hop count and scheme can be checked on
                // each hop.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", userAgent)
            }

            try {
                // Reading responseCode sends the request.
                val status = connection.responseCode
                if (status in 300..399) {
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalStateException("Redirect with no Location header")
                    // Up to five redirects are followed; the sixth throws.
                    redirects += 1
                    if (redirects > 5) {
                        throw IllegalStateException("Too many redirects")
                    }
                    // Absolute locations are used as given; a relative one such as "/img/a.jpg" is
                    // resolved against the current URL.
                    currentUrl = if (location.startsWith("http")) {
                        location
                    } else {
                        URL(URL(currentUrl), location).toString()
                    }
                    // continue still runs the finally block, so this connection is closed before
                    // the next hop opens.
                    continue
                }

                if (status !in 200..299) {
                    throw IllegalStateException("Download failed: HTTP $status")
                }

                // contentLengthLong is -1 when the length is unknown, coerced to 0, which also
                // switches progress to byte steps.
                val totalBytes = connection.contentLengthLong.coerceAtLeast(0)
                // A declared length over the cap fails before any body is read.
                if (totalBytes > maxBytes) {
                    throw IllegalArgumentException("Image is too large to share")
                }
                // With a 10,485,760-byte total, one percent is about 104,858 bytes, so a progress
                // event fires about every other 64 KB read.
                var lastProgressStep = -1
                onProgress?.invoke(0, totalBytes)
                connection.inputStream.buffered().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var downloadedBytes = 0L
                        while (true) {
                            val readCount = input.read(buffer)
                            if (readCount == -1) break
                            downloadedBytes += readCount
                            // The running count catches bodies larger than the declared length or
                            // with none declared; the partly written file is left for the caller
                            // to remove.
                            if (downloadedBytes > maxBytes) {
                                throw IllegalArgumentException("Image is too large to share")
                            }
                            output.write(buffer, 0, readCount)
                            // Report only when the percentage (or 256 KB step if the size is unknown) changes.
                            val progressStep = if (totalBytes > 0) {
                                (downloadedBytes * 100 / totalBytes).toInt()
                            } else {
                                (downloadedBytes / (256 * 1024)).toInt()
                            }
                            if (progressStep != lastProgressStep) {
                                lastProgressStep = progressStep
                                onProgress?.invoke(downloadedBytes, totalBytes)
                            }
                        }
                    }
                }

                // A response with an empty body is rejected even though its status was successful.
                if (!destination.exists() || destination.length() <= 0L) {
                    throw IllegalStateException("Downloaded file is empty.")
                }
                return
            } finally {
                // Runs after every hop, including redirects and failures.
                connection.disconnect()
            }
        }
    }

    private fun openImageStream(url: String): InputStream =
        URL(url).openConnection().apply { connectTimeout = CONNECT_TIMEOUT_MS; readTimeout = READ_TIMEOUT_MS }.inputStream

    private fun emitUpdateProgress(downloadedBytes: Long, totalBytes: Long) {
        // Without an active instance the event is skipped while the download continues.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        val payload = Arguments.createMap().apply {
            putDouble("downloadedBytes", downloadedBytes.toDouble())
            // Sent as doubles, which carry byte counts exactly up to 2^53; totalBytes 0 means the
            // length is unknown.
            putDouble("totalBytes", totalBytes.toDouble())
        }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("UpdateDownloadProgress", payload)
    }

    private fun openApkInstaller(apkFile: File) {
        // The authority is written out here instead of derived from packageName, as the share
        // methods do; both name the same provider only while the package name equals this prefix.
        val authority = "com.briroza.pracandywalls.fileprovider"
        val apkUri = FileProvider.getUriForFile(reactApplicationContext, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // resolveActivity returns null when no app handles package archives, which rejects the
        // update.
        val installer = intent.resolveActivity(reactApplicationContext.packageManager)
            ?: throw IllegalStateException("No Android package installer is available.")
        // An explicit grant to the resolved installer backs up the intent's read flag.
        reactApplicationContext.grantUriPermission(
            installer.packageName,
            apkUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        reactApplicationContext.startActivity(intent)
    }
}
