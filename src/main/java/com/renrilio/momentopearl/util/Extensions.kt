/*
 * Shared helpers for views, units, clicks, files and tags. Media Uris become local files through
 * extractFile, which tries the path toFile reads from the content resolver and otherwise lets
 * fetchFromCloud copy the bytes into a temp file. copyFileForSharing goes the other way, placing a
 * file in the external cache and returning a FileProvider Uri. waitLayout and measure defer work
 * until a view has a size, and many extensions have a twin under a JvmName so Java can call them
 * as plain static functions.
 */
package com.renrilio.momentopearl.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.content.FileProvider

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.ui.base.BaseActivity

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

// returns the activity only while it is not finishing
fun BaseActivity?.get(): BaseActivity? {
    // Lets callers write activity.get()?.let { } so work is skipped for a null or closing screen.
    return if (this == null || this.isFinishing) null else
        this
}

/**
 * System display metrics, read once; they give the device density regardless of any context's
 * configuration.
 */
private val metrics by lazy(LazyThreadSafetyMode.NONE) {
    Resources.getSystem().displayMetrics
}

/**
 * Converts dp to px; 8f at density 2 gives 16f.
 */
fun Float.toPx() =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, metrics)

/**
 * The result is truncated, so 3 at a density of 1.5 gives 4.5 and then 4.
 */
fun Int.toPx() = toFloat().toPx().toInt()

/**
 * getDimensionPixelSize rounds to whole pixels and keeps a non-zero size at least one pixel.
 */
fun Context.dimen(resId: Int) : Int = resources.getDimensionPixelSize(resId)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.showIf(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

/**
 * INVISIBLE keeps the view's space in the layout, unlike showIf, whose GONE releases it.
 */
fun View.visibleIf(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.INVISIBLE
}

/**
 * Each extension compiles to a static method taking the View, the same JVM signature as these
 * functions, so the JvmName is what lets both exist.
 */
@JvmName("showView") fun show(view: View) = view.show()
@JvmName("hideView") fun hide(view: View) = view.hide()
@JvmName("showViewIf") fun showIf(view: View, show: Boolean) = view.showIf(show)
@JvmName("visibleViewIf") fun visibleIf(view: View, show: Boolean) = view.visibleIf(show)

/**
 * Null is a no-op and only IOException is swallowed; any other exception from close still
 * propagates.
 */
fun Closeable?.safeClose() {
    if (this != null) {
        try {
            this.close()
        } catch (e: IOException) {
        }
    }
}

@JvmName("safeCloseOf") fun safeClose(closeable: Closeable?) = closeable.safeClose()

/**
 * Returns the receiver, so ok alsoIfTrue { a() } alsoIfFalse { b() } runs exactly one block.
 */
infix fun Boolean.alsoIfTrue(proc: () -> Unit): Boolean {
    if (this) {
        proc()
    }
    return this
}

infix fun Boolean.alsoIfFalse(proc: () -> Unit): Boolean {
    if (!this) {
        proc()
    }
    return this
}

/**
 * Like apply, but returns Unit.
 */
infix fun <T> T.make(block: T.() -> Unit) {
    this.block()
}

/**
 * The cast throws if layoutParams is null or the parent's params type lacks margins.
 */
val View.marginParams: ViewGroup.MarginLayoutParams
    get() = layoutParams as ViewGroup.MarginLayoutParams
@JvmName("marginParamsOf") fun getMarginParams(view: View) = view.marginParams

inline fun View.setMargins(proc: ViewGroup.MarginLayoutParams.() -> Unit) {
    // proc edits this same params object rather than a copy.
    val margin = marginParams
    // Assigning layoutParams again requests a layout, so the new margins take effect.
    layoutParams = margin.apply(proc)
}

/**
 * No locking, so the value must only be touched from one thread, such as the main thread.
 */
inline fun <T> uiLazy(noinline initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)

// Also returns the listener it sets, so setOnClickListener(onClick { }) works where a View is the receiver.
inline fun View.onClick(crossinline clickListener: () -> Unit) = View.OnClickListener {
        clickListener()
    }.also { setOnClickListener(it) }

/**
 * Only builds the listener; unlike View.onClick it attaches nothing.
 */
fun onClick(clickListener: () -> Unit) = View.OnClickListener { clickListener() }
/**
 * Needs the JvmName because it would compile to the same static onClick(Function0) as the function
 * above.
 */
@JvmName("onClickOf") fun (() -> Unit).onClick() = onClick(this)
val (() -> Unit).onClick get() = onClick(this)

/**
 * Makes the text from start to its end clickable; with text Forgot? Reset and start 8, only Reset
 * reacts. start must lie within the text or setSpan throws.
 */
fun TextView.linkify(start: Int, clickListener: () -> Unit) {
    val text = this.text
    val spannable = Spannable.Factory.getInstance().newSpannable(text)
    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            clickListener()
        }
    }
    spannable.setSpan(clickableSpan, start, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    this.text = spannable
    // Without this movement method the ClickableSpan never receives taps.
    this.movementMethod = LinkMovementMethod.getInstance()
}

/**
 * False for null and for directories, otherwise the file system's read check decides.
 */
fun File?.isReadable(): Boolean = this != null && !isDirectory && canRead()

/**
 * With no core threads and a SynchronousQueue nothing is queued, the thread count has no practical
 * cap, and idle threads end after 15 seconds.
 */
val unlimitedThreadDispatcher = ThreadPoolExecutor(0, Int.MAX_VALUE, // simply schedule new thread when no idle thread
     15L, TimeUnit.SECONDS,
     SynchronousQueue<Runnable>()
).asCoroutineDispatcher()

// resolves the path stored in the media "_data" column
fun Uri.toFile(): File? = try {
    // Any failure, such as a missing column or an empty result, ends in the catch and gives null.
    val projection = arrayOf("_data")
    // A null cursor gives null through the safe call; use closes the cursor when the block ends.
    App.app().contentResolver.query(this, projection, null, null, null)
        ?.use { cursor ->
            cursor.moveToFirst()
            val location = cursor.getColumnIndex(projection[0]).let {
                cursor.getString(it)
            }
        // A null column value skips the block, so the result is null.
        location?.let {
                cursor.close()
                File(location)
            }
        }
} catch (e: Exception) {
    null
}

// use this to get File with actual pathname synchronously
fun Uri.fetchFromCloud(): File? {
    // This blocks while copying, so call it off the main thread as extractFile does. On an
    // Exception the partial copy is deleted and null is returned. Other Throwables are cleaned up
    // the same way and then rethrown.
    val destinationFile = Util.tempFile()
    var sourceChannel: BufferedInputStream? = null
    var destinationChannel: BufferedOutputStream? = null
    var parcelFD: ParcelFileDescriptor? = null
    try {
        // Deleting and recreating starts the copy from an empty file.
        destinationFile.apply {
            delete()
            createNewFile()
        }

        // A null descriptor fails at the !! below and takes the Exception path, giving null.
        parcelFD = App.app().contentResolver.openFileDescriptor(this, "r")
        sourceChannel = BufferedInputStream(FileInputStream(parcelFD!!.fileDescriptor))
        destinationChannel = BufferedOutputStream(FileOutputStream(destinationFile))

        // copyTo streams in chunks, so large media is never held in memory whole.
        sourceChannel.copyTo(destinationChannel)
        destinationChannel.flush()
    } catch (e: Exception) {
        destinationChannel.safeClose()
        sourceChannel.safeClose()
        parcelFD.safeClose()
        destinationFile.delete()

        return null
    } catch (e: Throwable) {
        destinationChannel.safeClose()
        sourceChannel.safeClose()
        parcelFD.safeClose()
        destinationFile.delete()

        throw e
    }

    // The output is closed first so its buffer is flushed to the file.
    destinationChannel.safeClose()
    sourceChannel.safeClose()
    parcelFD.safeClose()

    return destinationFile
}

suspend fun Uri.extractFile(): File? = try {
    // The direct path is tried first. A full copy is made only when the provider gives no usable
    // path.
    toFile() ?: withContext(Dispatchers.IO) {
        fetchFromCloud()
    }
} catch (e : Exception) {
    null
}

@Throws(FileNotFoundException::class)
fun Uri.loadContentStream(): ByteArray? {
    val app = App.app()
    val inputStream = app.contentResolver.openInputStream(this) ?: return null

    return inputStream.use { it.readBytes() }
}

suspend fun Context.copyFileForSharing(fileName : String, recordType: RecordType) : Uri? {
    // Returns null when external storage is not mounted, since the copy goes to the external
    // cache.
    if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED)
        return null

    return withContext(Dispatchers.IO) {
        // The name is fixed, so each share overwrites the previous copy.
        val dest = File(externalCacheDir, getString(R.string.shared_file_name) + recordType.ext)
        val src = File(fileName)

        try {
            // A missing source throws here and the function gives null.
            src.copyTo(dest, overwrite = true)
            // The authority must match the one declared for the FileProvider, or this throws and
            // null is returned.
            FileProvider.getUriForFile(this@copyFileForSharing, "$packageName.provider", dest)
        } catch (e: Exception) {
            null
        }
    }
}
@JvmName("copyFileForSharingOf") suspend fun copyFileForSharing(context: Context, fileName: String, recordType: RecordType) = context.copyFileForSharing(fileName, recordType)

fun View.activity(): BaseActivity? {
    var context : Context = context
    // Views often hold a wrapped context, so the chain is unwrapped until an activity or a plain
    // context is found.
    while (context is ContextWrapper) {
        if (context is BaseActivity) return context
        context = context.baseContext
    }
    // Reached when the chain ends in a non-wrapper context, including any activity that is not a
    // BaseActivity.
    return null
}
val View.activity get() = activity()
@JvmName("activityOf") fun activity(view: View) = view.activity()

// the callback returns true if the listener is needed to be removed
fun View.waitLayout(callback : () -> Boolean) {
    // The listener runs on every global layout pass until callback returns true.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (callback())
                viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })
}

// use this when the layout is not done or not needed to
fun View.measure(listener : (width: Int, height: Int) -> Boolean) {
    // A zero size is taken to mean layout has not happened yet. The listener stays attached until
    // it returns true or the activity is finishing.
    if (measuredWidth == 0 && measuredHeight == 0) {
        // Waits only when both measured sizes are zero; otherwise the listener runs now with the
        // laid-out width and height and its result is ignored.
        waitLayout {
            (context as? Activity)?.let {
                if (it.isFinishing)
                    // Returning true removes the listener without calling it on a finishing
                    // screen.
                    return@waitLayout true
            }

            listener(measuredWidth, measuredHeight)
        }
    } else
        listener(width, height)
}

/**
 * Runs proc on unlimitedThreadDispatcher, so long blocking work does not occupy threads of the
 * bounded Dispatchers.IO pool.
 */
suspend inline fun <T> withDedicatedContext(crossinline proc: suspend CoroutineScope.() -> T) : T {
    return withContext(unlimitedThreadDispatcher) { proc() }
}

fun Activity.routeDetectedTag(tagId: String) {
    // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it. The
    // "tag ID" key must match the key the receiver reads.
    Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("tag ID", tagId).also {
            startActivity(it)
        }
}

fun Short.toBytes(outBuf : ByteArray, start:Int = 0) {
    // Little-endian write of two bytes; a negative value is first shifted into 0..65535, so -2
    // becomes 65534 and writes 0xFE, 0xFF. The array needs room at start and start + 1.
    val v = if (this > 0) this.toInt() else this + 65536
    outBuf[start] = (v and 0xff).toByte()
    outBuf[start + 1] = ((v shr 8) and 0xff).toByte()
}

fun ByteArray.readShort(start: Int) : Short {
    // Each byte is read as unsigned, then the pair is put back together little-endian, so 0xFE,
    // 0xFF gives 0xFFFE, which is -2 as a Short.
    val x = this[start].toInt().let {
        if (it < 0) it + 256 else it
    }

    val y = this[start + 1].toInt().let {
        if (it < 0) it + 256 else it
    }

    return (y.shl(8).or(x)).toShort()
}

/**
 * For a permission check result, e.g. checkSelfPermission(...).isGranted.
 */
val Int.isGranted : Boolean
    get() = this == PackageManager.PERMISSION_GRANTED

/**
 * For an activity result code, e.g. resultCode.isOk in onActivityResult.
 */
val Int.isOk : Boolean
    get() = this == Activity.RESULT_OK
