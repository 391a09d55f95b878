/*
 * Launches the camera, the gallery picker or the video recording screen through the host activity,
 * and turns each result into a callback: a decoded Bitmap for images, or a File for videos.
 * Subclasses supply the activity and the callbacks. For photos, mFile holds the temp output file
 * from takePhoto until its result arrives. extractFromPhoto decodes that file on the IO
 * dispatcher, deletes it, and then calls back from a coroutine launched on the activity. Each
 * public starter returns what the activity's start call reports, or false when launching fails.
 */
package com.renrilio.momentopearl.util

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.camera.MakeVideoActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

abstract class ImagePicker {

    private val TAG = "ImagePicker"
    /**
     * Written by prepareOutputFile and read by extractFromPhoto, so a photo result must follow a
     * takePhoto call. extractFromVideoRecord also reassigns it.
     */
    private lateinit var mFile: File

    protected abstract val activity: BaseActivity

    protected abstract fun onPrepareStarted()
    protected abstract suspend fun onImageReady(bitmap: Bitmap)
    protected abstract fun onVideoReady(file: File, fromCamera: Boolean)
    protected abstract fun onFailure()

    fun takePhoto(): Boolean {
        Timber.tag(TAG).d("takePhoto")
        // A null result means external storage is not mounted, so no intent is sent and false is
        // returned.
        val uri = prepareOutputFile() ?: return false
        Timber.tag(TAG).d("takePhoto: prepared output file: $uri")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
        try {
            // The result Intent is ignored because the camera writes the image into the
            // EXTRA_OUTPUT file instead of returning it.
            return activity.startForResult(intent) { resultCode: Int, _: Intent? ->
                if (resultCode != RESULT_OK) return@startForResult
                extractFromPhoto()
            }
        } catch (e: ActivityNotFoundException) {
            Timber.tag(TAG).d(e, "takePhoto: FAILURE")
        }
        return false
    }

    fun selectFromGallery(video: Boolean): Boolean {
        Timber.tag(TAG).d("selectFromGallery: video: $video")
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = when (video) {
                    true -> "video/*"
                    else -> "image/*"
                }
            }
            // Only RESULT_OK is handled. A null data Intent or data Uri reaches
            // extractFromGallery, which reports failure.
            return activity.startForResult(intent) { resultCode, data ->
                if (resultCode != RESULT_OK) return@startForResult

                val uri = data?.data
                extractFromGallery(uri, video)
            }
        } catch (e: ActivityNotFoundException) {
            Timber.tag(TAG).d(e, "selectFromGallery: FAILURE")
        }
        return false
    }

    fun recordVideo(): Boolean {
        // Any result code other than RESULT_OK is dropped without a callback.
        return activity.sarManager
            .start(MakeVideoActivity::class.java, null) { resultCode, data ->
                if (resultCode == RESULT_OK) extractFromVideoRecord(data)
            }
    }

    private fun prepareOutputFile(): Uri? {
        Timber.tag(TAG).d("prepareOutputFile")

        val state = Environment.getExternalStorageState()
        if (state != Environment.MEDIA_MOUNTED) {
            Timber.tag(TAG).d("prepareOutputFile: Storage not mounted")
            return null
        }

        // The name is fixed, so each capture overwrites the previous temp file.
        mFile = File(App.app().externalCacheDir, "temp")
        // Before Android N a plain file Uri is passed to the camera. From N on, a content Uri from
        // FileProvider is used, with the authority packageName + ".provider".
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            Uri.fromFile(mFile)
        else
            FileProvider.getUriForFile(App.app(), App.app().packageName + ".provider", mFile)
    }

    private fun extractFromPhoto() {
        Timber.tag(TAG).d("extractFromPhoto")
        activity.launch {
            // Decode errors are logged and swallowed, so the result is null and leads to
            // onFailure. The temp file is deleted whether or not decoding succeeded.
            val bitmap = withContext(Dispatchers.IO) {
                var bitmap: Bitmap? = null
                try {
                    bitmap = Util.loadBitmapDirect(mFile)
                } catch (e: Exception) {
                    Timber.tag(TAG).d(e, "extractFromPhoto: FAILURE")
                }
                mFile.delete()
                bitmap
            }
            Timber.tag(TAG).d("extractFromPhoto: image ready")
            when (bitmap) {
                null -> onFailure()
                else -> onImageReady(bitmap)
            }
        }
    }

    private fun extractFromVideoRecord(data: Intent?) {
        // This runs before the extra is checked, so on failure onPrepareStarted still comes before
        // onFailure.
        onPrepareStarted()

        val fileName = data?.getStringExtra("file")
        Timber.tag(TAG).d("extractFromVideoRecord: fileName: \"$fileName\"")
        when (fileName) {
            null -> {
                Timber.tag(TAG).d("extractFromVideoRecord: FAILURE")
                onFailure()
            }
            else -> {
                mFile = File(fileName)
                onVideoReady(mFile, true)
            }
        }
    }

    /**
     * A null uri fails at once, without onPrepareStarted.
     */
    fun extractFromGallery(uri: Uri?, video: Boolean) {
        Timber.tag(TAG).d("extractFromGallery: uri: $uri, video: $video")
        if (uri == null) {
            onFailure()
            return
        }

        onPrepareStarted()

        activity.launch {

            // A null extractFile result becomes onFailure. Otherwise the file is passed on with
            // fromCamera set to false.
            if (video) {
                var file = uri.extractFile()
                when (file) {
                    null -> onFailure()
                    else -> onVideoReady(file, false)
                }
                return@launch
            }

            // Reads the whole content into memory and then decodes it. A null stream, a decode
            // that returns null, or any exception all yield null.
            fun loadImage(): Bitmap? {
                try {
                    val bytes = uri.loadContentStream() ?: return null
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    Timber.tag(TAG).d(e, "extractFromGallery: FAILURE 2")
                }
                return null
            }

            val bitmap = withContext(Dispatchers.IO) { loadImage() }
            Timber.tag(TAG).d("extractFromGallery: image/video ready")
            when (bitmap) {
                null -> onFailure()
                else -> onImageReady(bitmap)
            }
        }
    }
}
