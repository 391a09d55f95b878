/*
 * Gathers app-wide helpers: main-thread scheduling, keyboard control, hex IDs and MD5 hashes,
 * per-user file naming, a memory-bounded bitmap cache backed by files in the app cache directory,
 * text, duration and size formatting, and intent launchers. Bitmaps flow from loadBitmap through
 * the in-memory cache, then through the cached file with EXIF rotation, and saveBitmap writes both
 * the file and the cache. The delete helpers remove the cache entry and the file together.
 * mUserHash is kept until resetAmazon clears it, so the next newFileName hashes the current
 * identity again.
 */
package com.renrilio.momentopearl.util

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.Patterns
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface
import com.amazonaws.mobile.auth.core.IdentityManager
import com.renrilio.momentopearl.BuildConfig
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App.Companion.app
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.util.helper.LambdaHelper
import com.renrilio.momentopearl.util.helper.S3Helper
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Formatter
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Util {

  /**
   * Any failure to load the asset falls back to the default typeface, so this is never null.
   */
  val customFont: Typeface = try {
    Typeface.createFromAsset(app().assets, "trajan.ttf")!!
  } catch (ex: Exception) {
    Typeface.DEFAULT
  }

  /**
   * Several ARG_ and RESULT_ constants share string values, for example both TYPE constants are
   * "type", so they are interchangeable as strings.
   */
  const val ARG_URI = "uri"
  const val ARG_TYPE = "type"
  const val ARG_NAME = "name"
  const val ARG_FILE = "file"
  const val ARG_LOGIN = "login"
  const val ARG_PREPOP = "prepop"
  const val ARG_TAG_ID = "tag ID"
  const val ARG_CONFIRMATION_CODE = "confirmation code"
  const val ARG_RESET_PASSWORD_CODE = "reset password code"

  const val RESULT_TYPE = "type"
  const val RESULT_FILE = "file"
  const val RESULT_TEXT = "text"
  const val RESULT_TAG_ID = "tag ID"
  const val RESULT_SOURCE = "source"
  const val RESULT_TITLE = "title"
  const val RESULT_RECORD = "record"

  private const val ID_LENGTH: Int = 12
  private const val TEMP_FILE_PREFIX: String = "temp__"

  /**
   * Twelve random bytes become 24 uppercase hex characters through idString.
   */
  private fun generateId() : String {
    val idArray = ByteArray(size = ID_LENGTH);
    Random.nextBytes(idArray)
    return idString(id = idArray)
  }

  /**
   * Hashes the ASCII bytes into 32 uppercase hex characters; if MD5 is unavailable the input is
   * returned unchanged.
   */
  fun md5(s : String): String {
    return try {
      // Get MD5 as Hex string from bytes
      val md = MessageDigest.getInstance("MD5")
      val digest = md.digest(s.toByteArray(Charsets.US_ASCII))
      idString(digest)
    } catch (ex: NoSuchAlgorithmException) {
      s
    }
  }

  /**
   * The template result is hashed three times in all, and each round is lowercased before it is
   * hashed again, so case changes the next digest.
   */
  fun toPusherInterestId(userId: String) : String {
    val stringToHash = app().getString(R.string.pusher_interest_template, userId.lowercase(Locale.US))
    var hashedString = md5(s = stringToHash).lowercase(locale = Locale.US)
    repeat(2) {
      hashedString = md5(s = hashedString).lowercase(locale = Locale.US)
    }
    return hashedString
  }

  /**
   * Each byte becomes two uppercase hex digits, and Formatter adds 256 to a negative Byte. A null
   * or empty array yields a fresh random ID instead. generateId always passes a non-empty array,
   * so the two never loop.
   */
  private fun idString(id : ByteArray? = null) : String {
    return if (id != null && id.isNotEmpty()) {
      val formatter = Formatter()
      for (byte in id) {
        formatter.format("%02X", byte)
      }
      formatter.toString()
    } else generateId()
  }

  fun isDevBuild(): Boolean {
    return BuildConfig.FLAVOR == "dev"
  }

  private val uiHandler = Handler(Looper.getMainLooper())
  /**
   * Runs inline when already on the main thread; otherwise it queues the block on the main looper.
   */
  fun runUi(proc: () -> Unit) {
    if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
      proc()
    }
    else {
      uiHandler.post { proc() }
    }
  }
  /**
   * Always posts, even from the main thread. Each call wraps proc in a new lambda, so cancelUiTask
   * cannot remove these; only the Runnable overloads can be cancelled.
   */
  fun runUiLater(delay : Long = 0, proc: () -> Unit) { if (delay == 0L) uiHandler.post { proc() } else uiHandler.postDelayed({ proc() }, delay) }
  fun runUiLater(delay : Long = 0, proc: Runnable) { if (delay == 0L) uiHandler.post(proc) else uiHandler.postDelayed(proc, delay) }
  fun runUiLater(task: Runnable) = runUiLater(0, task)
  fun cancelUiTask(proc: Runnable) { uiHandler.removeCallbacks(proc) }

  fun showKeyboard(v: View) {
    val imm: InputMethodManager = app().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
  }

  fun hideKeyboard(v: View) {
    val imm: InputMethodManager = app().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(v.windowToken, 0)
    v.clearFocus()
  }

  private var mUserHash : String = ""
  /**
   * The user hash is computed once and reused until resetAmazon blanks it. The result has the form
   * userfolder_<32 hex>/<folderPrefix>/<24 hex><ext>.
   */
  fun newFileName(type: RecordType) : String {
    if (mUserHash == "") {
      mUserHash = md5(IdentityManager.getDefaultIdentityManager().cachedUserID)
    }
    return "userfolder_${mUserHash}/${type.folderPrefix}/${idString()}${type.ext}"
  }

  /**
   * Only colons are replaced; slashes are kept, so names may contain subfolders.
   */
  private fun sanitizeFileName(fileName: String) : String {
    return fileName.replace(':', '_')
  }

  internal val mImageCache: LruCache<String, Bitmap> by lazy { createImageCache() }

  // An eighth of the heap, counted in kilobytes
  fun createImageCache() = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
  }

  internal fun cachedFileDir(): File = app().cacheDir
  /**
   * Creates parent folders because names such as newFileName's contain slashes. The file itself is
   * not created.
   */
  fun cachedFile(fileName: String) : File {
    val file = File(cachedFileDir(), sanitizeFileName(fileName))
    file.parentFile?.mkdirs()
    return file
  }

  /**
   * Only a File path is returned, nothing is created. The TEMP_FILE_PREFIX is what
   * deleteTempFilesBlock matches on.
   */
  fun tempFile() : File {
    val tempFileName = TEMP_FILE_PREFIX + generateId()
    return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
      File(app().externalCacheDir, tempFileName)
    else File(cachedFileDir(), tempFileName)
  }

  fun deleteTempFilesBlock() {
    // The external cache dir can be null, and listOfNotNull drops it. Both locations are scanned
    // because tempFile may have chosen either one.
    listOfNotNull(app().externalCacheDir, cachedFileDir()).forEach { dir ->
      dir.listFiles { file -> file.name.startsWith(TEMP_FILE_PREFIX) }?.forEach { it.delete() }
    }
  }

  suspend fun deleteTempFiles()
  {
    withContext(Dispatchers.IO) {
      deleteTempFilesBlock()
    }
  }

  // Returns the rotated bitmap, or null when no rotation was needed or it failed
  internal fun fixOrientation(bitmap: Bitmap, file: File) : Bitmap? {
    return try {
      val exif = ExifInterface(file.absolutePath)
      val orientation = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION, -1
      )
      val angle = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> {
          90
        }
        ExifInterface.ORIENTATION_ROTATE_180 -> {
          180
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> {
          270
        }
        else -> {
          -1
        }
      }
      if (angle > 0) {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
          matrix, true)
        bitmap.recycle()
        rotated
      }
      else null
    }
    catch (ex: Exception) {
      null
    }
  }

  /**
   * A cache hit returns at once. Otherwise the file is decoded on the IO dispatcher and
   * EXIF-rotated, and the result is cached under fileName. Any exception gives null.
   */
  suspend fun loadBitmap(fileName: String) : Bitmap? {
    // Load from cache
    mImageCache.get(fileName)?.let { return it }

    // Load from disk
    val file = cachedFile(fileName)
    if (!file.isReadable()) return null
    var saveNeeded = false
    var stream: Closeable? = null
    val result = try {
      withContext(Dispatchers.IO) {
        val input = FileInputStream(file)
        stream = input
        val decoded = BitmapFactory.decodeStream(input)
        val rotated = decoded?.let { fixOrientation(it, file) }
        // The var is set inside the IO block and read after it returns.
        if (rotated != null) saveNeeded = true
        (rotated ?: decoded)?.also { mImageCache.put(fileName, it) }
      }
    } catch(e : Exception) {
      null
    } finally { safeClose(stream) }

    // The rotated pixels are written back as PNG, which Bitmap.compress writes without EXIF, so
    // the next load does not rotate again.
    if (result != null && saveNeeded)
      saveBitmap(result, fileName)

    return result
  }

  /**
   * Unlike loadBitmap, this reads the given file without the cache or orientation fix, and
   * exceptions propagate to the caller.
   */
  suspend fun loadBitmapDirect(directFile: File?) : Bitmap? {
    directFile.let {
      if (!it.isReadable()) return null
      var stream: Closeable? = null
      return try {
        withContext(Dispatchers.IO) {
          val input = FileInputStream(it!!)
          stream = input
          BitmapFactory.decodeStream(input)
        }
      } finally {
        safeClose(stream)
      }
    }
  }

  /**
   * PNG is lossless, so the quality of 100 has no effect. The cache entry is added only after
   * compress returns, and write errors are silently ignored.
   */
  suspend fun saveBitmap(bitmap: Bitmap, fileName: String) {
    // Save to disk
    val file = cachedFile(fileName)
    var stream: Closeable? = null
    try {
      withContext(Dispatchers.IO) {
        val output = FileOutputStream(file)
        stream = output
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        mImageCache.put(fileName, bitmap)
      }
    } catch(ignore : Exception) { }
    finally { safeClose(stream) }
  }

  /**
   * SOUND records also own a companion file named fileName plus ".peaks", which is removed as
   * well.
   */
  fun deleteRecord(record: GemRecord) {
    record.let { r ->
      deleteRecordFile(r.fileName)
      if (r.type == RecordType.SOUND) {
        deleteRecordFile(r.fileName?.let { it + ".peaks" })
      }
    }
  }

  /**
   * If the name is cached as a bitmap, the bitmap is dropped from the cache and recycled before
   * the file is deleted. A null name does nothing.
   */
  fun deleteRecordFile(filename: String?) {
    filename?.let {
        fileNameVersion ->
      val cachedBitmap = mImageCache.get(fileNameVersion)
      if (cachedBitmap == null) {
        deleteCachedFile(fileNameVersion)
      }
      else {
        deleteCachedBitmap(cachedBitmap, fileNameVersion)
      }
    }
  }

  private fun deleteCachedFile(fileName: String) {
    val file = cachedFile(fileName)
    file.delete()
  }

  private fun deleteCachedBitmap(bitmap: Bitmap, fileName: String) {
    mImageCache.remove(fileName)
    // Recycling makes the bitmap unusable for anyone still holding it, so the cache entry is
    // removed first.
    if (!bitmap.isRecycled) {
      bitmap.recycle()
    }
    deleteCachedFile(fileName)
  }

  /**
   * Newlines become spaces. Text longer than the shorten_name_max resource is cut to that many
   * characters plus an ellipsis, so the result is at most max+1 characters.
   */
  fun shortenText(text: String) : String {
    var shortened = text.replace('\n', ' ')
    if (shortened.isEmpty()) return ""
    val shortenMax = app().resources.getInteger(R.integer.shorten_name_max)
    if (shortened.length > shortenMax) {
      shortened = shortened.substring(0, shortenMax)
      shortened += '\u2026'
    }
    return shortened
  }

  /**
   * Fractions of a second are truncated. For example, 3725000 gives 3725 s, which is 1 h, 2 min, 5
   * s, so "1:02:05". -65000 gives "-01:05", with hours shown only when non-zero.
   */
  fun formatDuration(milliseconds: Int): String {
    val negative = milliseconds < 0
    var duration = milliseconds.absoluteValue / 1000
    val seconds = duration % 60
    duration /= 60
    val minutes = duration % 60
    duration /= 60
    val hours = duration

    val sb = StringBuilder()
    if (negative) sb.append('-')
    if (hours > 0) {
      sb.append(hours)
      sb.append(':')
    }
    sb.append(String.format("%02d:%02d", minutes, seconds))

    return sb.toString()
  }

  /**
   * The limits are 1024 bytes for B and 1048576 bytes for KB. Megabytes and gigabytes are computed
   * from kilobytes, so everything from 1 GB upward is shown in GB.
   */
  fun formatFileSize(context: Context, size: Long): String {
    val numberFormat = NumberFormat.getNumberInstance()
    return when {
      size < 1024 -> {
        context.getString(R.string.unit_count_byte, numberFormat.format(size))
      }
      size < 1048576 -> {
        formatTrimmed(size, numberFormat, context, R.string.unit_count_kilobyte)
      }
      else -> {
        // kilobytes is divided by 1024 again for gigabytes, so units never go past
        // GB.
        val kilobytes = size / 1024
        if (kilobytes < 1048576) {
          formatTrimmed(kilobytes, numberFormat, context, R.string.unit_count_megabyte)
        }
        else {
          formatTrimmed(kilobytes / 1024, numberFormat, context, R.string.unit_count_gigabyte)
        }
      }
    }
  }

  /**
   * Below 10240 one decimal is truncated, not rounded. For example, 1600 gives
   * (1600/102.4).toInt() = 15, so "1.5". From 10240 up, the value is divided by 1024 with no
   * decimals, so 20480 gives "20". Note that this mutates the NumberFormat passed in.
   */
  private fun formatTrimmed(size: Long, numberFormat: NumberFormat, context: Context, @StringRes resId: Int) : String {
    var base = size.toFloat()
    var digits = 1024f
    if (size < 10240) {
      digits = 10f
      numberFormat.maximumFractionDigits = 1
      base = ((base / 102.4f).toInt()).toFloat()
    }
    else {
      numberFormat.maximumFractionDigits = 0
    }
    val amount = base / digits
    return context.getString(resId, numberFormat.format(amount))
  }

  fun openUrl(context: Context, url: String) {
    try {
      // guessUrl supplies a missing scheme. Any failure, such as no app to handle the intent,
      // shows a toast.
      val uri = URLUtil.guessUrl(url)
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (ex: Exception) {
      Toast.makeText(context, R.string.url_open_failed_message, Toast.LENGTH_SHORT).show()
    }
  }

  fun callTo(context: Context, phone: String) {
    try {
      // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call.
      context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    } catch (ex: Exception) {
      Toast.makeText(context, R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
    }
  }

  fun resetAmazon() {
    mUserHash = ""
    LambdaHelper.reset()
    S3Helper.reset()
  }

  /**
   * Checks only whether the Play Store package is installed.
   */
  fun hasGapps() : Boolean {
    return try {
      app().packageManager.getPackageInfo("com.android.vending", 0)
      true
    } catch (ex: PackageManager.NameNotFoundException) {
      false
    }
  }

  fun hasReadContactsPermission(activity: Activity) : Boolean {
    val permissionFlag = PackageManager.PERMISSION_GRANTED

    val permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
    return permissionCheck == permissionFlag
  }

  /**
   * Takes the first Google account's name, lowercased. It returns null when there is no account or
   * the name does not match the email pattern.
   */
  fun getGoogleAccountEmail() : String? {
    return AccountManager.get(app())
      .getAccountsByType("com.google")
      .firstOrNull()?.name?.lowercase(Locale.US)?.let {
        if(Patterns.EMAIL_ADDRESS.matcher(it).matches()) it else null
      }
  }

  /**
   * Fills the display width and scales height by the video aspect ratio, then clamps height to a
   * positive maxHeight and rescales width. For example, 1920x1080 video on a 1080-wide display
   * gives 1080x607, and with maxHeight 500 it gives 888x500. Nothing is done without an activity
   * or a valid surface.
   */
  fun adjustVideoSurface(surface: SurfaceView, player: MediaPlayer, maxHeight: Int = 0) {
    val activity = surface.activity() ?: return
    if (!surface.holder.surface.isValid) return
    val videoWidth = player.videoWidth.toFloat()
    val videoHeight = player.videoHeight.toFloat()
    val point = Point().also { activity.window.windowManager.defaultDisplay.getSize(it) }
    val presentationWidth = point.x
    surface.layoutParams = surface.layoutParams.also {
      it.width = presentationWidth
      it.height = (videoHeight / videoWidth * presentationWidth).toInt()
      if (maxHeight > 0)
      {
        if (it.height > maxHeight)
        {
          it.height = maxHeight
          it.width = (videoWidth / videoHeight * maxHeight).toInt()
        }
      }
    }
    player.setDisplay(surface.holder)
    player.setScreenOnWhilePlaying(true)
  }
}
