/*
 * Lets the user take a photo, record a video or pick media from the gallery, stores it as a
 * temporary record file, and opens a preview screen whose OK result becomes this activity's
 * result. Each entry point first requests runtime permissions through checkPermissions, then hands
 * off to an ImagePicker subclass whose callbacks do the work. Bitmaps are saved directly under a
 * new file name, while videos are copied into the cache directory off the main thread. The
 * picker's fileName and wait dialog are state shared across its callbacks: newTempFileName must
 * run before saving or copying, and processResult later uses the same name to clean up. When
 * started with "type" and "uri" extras, onCreate extracts straight from that uri.
 */
package com.renrilio.momentopearl.ui.add

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.AnswerButton
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.ImagePicker
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showWaitDialog

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class ExtractImageActivity : BaseActivity() {

    private val TAG = "ExtractImageActivity"
    override val mContentResId = R.layout.activity_extract_image
    /**
     * Set by each ready callback before newTempFileName reads it, so the generated name matches
     * the media kind.
     */
    var mIsVideo = false

    /**
     * Copies every extra from the preview's result intent into this activity's OK result.
     */
    private fun finishWith(data: Intent) {
        finishOk {
            it.putExtras(data)
        }
    }

    private val mImagePicker = object : ImagePicker() {
        // Assigned by newTempFileName and read again by processResult, so it must hold the file of
        // the preview currently open.
        lateinit var fileName: String
        // Holds the wait dialog shown from onPrepareStarted, or null when none is showing.
        private var dialog: Dialog? = null

        override val activity get() = this@ExtractImageActivity

        override fun onPrepareStarted() {
            dialog = showWaitDialog()
        }

        fun hideProgress() {
            dialog?.cancel()
            // Clearing the reference makes a repeated call a no-op.
            dialog = null
        }

        // On RESULT_OK the preview's data is forwarded as this activity's result. Any other code,
        // such as a back-press cancel, deletes the temporary file so it is not left behind. The
        // wait dialog is dismissed in both cases.
        fun processResult(resultCode: Int, data: Intent?) {
            if (resultCode == Activity.RESULT_OK) {
                finishWith(data!!)
            } else {
                Util.deleteRecordFile(fileName)
            }
            hideProgress()
        }

        private fun newTempFileName() {
            // Reads mIsVideo, so callers must set that flag first: true gives a VIDEO name, false
            // an IMAGE name.
            val type = if (mIsVideo) RecordType.VIDEO else RecordType.IMAGE
            fileName = Util.newFileName(type)
        }

        override suspend fun onImageReady(bitmap: Bitmap) {
            mIsVideo = false

            // The bitmap is written under the freshly generated name. If the preview is cancelled,
            // processResult deletes that same file.
            newTempFileName()
            // 保存到临时文件，如果用户取消，则删除
            Util.saveBitmap(bitmap, fileName)

            // The preview receives the file name under the "file" key. Its result is routed to
            // processResult.
            startForResult<PreviewPhotoActivity>(mapOf("file" to fileName), this::processResult)
        }

        override fun onVideoReady(file: File, fromCamera: Boolean) {
            mIsVideo = true

            newTempFileName()
            // 复制到缓存目录
            val target = Util.cachedFile(fileName)
            launch {
                try {
                    // The copy runs on the IO dispatcher so the main thread is not blocked.
                    // Passing true overwrites any existing file at the target.
                    withContext(Dispatchers.IO) {
                        file.copyTo(target, true)
                    }
                    // Only a camera recording's source is removed after copying. A gallery source
                    // file is left as it was.
                    if (fromCamera) file.delete()
                    startForResult<PreviewVideoActivity>(mapOf("file" to fileName), ::processResult)
                } catch (e: Exception) {
                    target.delete()
                    Toast.makeText(this@ExtractImageActivity, R.string.record_photo_video_record_failed, Toast.LENGTH_SHORT).show()
                    hideProgress()
                }
            }
        }

        override fun onFailure() {
            hideProgress()
            Toast.makeText(
                this@ExtractImageActivity,
                R.string.record_photo_pick_failed,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun takePhoto() {
        Timber.tag(TAG).d("takePhoto")
        // The callback receives true only when the permission is granted.
        checkPermissions(arrayOf(Manifest.permission.CAMERA)) {
            Timber.tag(TAG).d("takePhoto: Camera permission granted: $it")
            if (!it) {
                Toast.makeText(
                    this@ExtractImageActivity, R.string.record_photo_camera_permission_failed,
                    Toast.LENGTH_SHORT
                ).show()
                return@checkPermissions
            }
            // A false return from the picker shows the camera-app failure toast.
            if (!mImagePicker.takePhoto())
                Toast.makeText(
                    this@ExtractImageActivity,
                    R.string.record_photo_camera_app_failed,
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    private fun recordVideo() {
        Timber.tag(TAG).d("recordVideo")
        checkPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ) {
            Timber.tag(TAG).d("recordVideo: Audio and camera permissions granted: $it")
            // Both audio and camera permissions must be granted before recording. The length-limit
            // hint is shown right after the recorder is launched.
            if (it) {
                mImagePicker.recordVideo()
                Toast.makeText(
                    App.app(),
                    R.string.record_photo_video_limitation_hint,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this@ExtractImageActivity, R.string.record_photo_video_permission_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun selectFromGallery() {
        Timber.tag(TAG).d("selectFromGallery")
        checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) { granted ->
            Timber.tag(TAG).d("selectFromGallery: Storage permission granted: $granted")
            if (!granted) {
                Toast.makeText(
                    this@ExtractImageActivity, R.string.missing_storage_permission,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Shared by both dialog buttons: false picks an image, true picks a video.
                fun onSourceSelected(chooseVideo: Boolean) {
                    Timber.tag(TAG).d("selectFromGallery: Choose video: $chooseVideo")
                    if (!mImagePicker.selectFromGallery(chooseVideo))
                        Toast.makeText(
                            this,
                            R.string.record_photo_gallery_app_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                }

                ConfirmDialog(this)
                    .title(R.string.record_photo_gallery)
                    .button(
                        AnswerButton(R.string.record_photo_gallery_image) {
                            onSourceSelected(
                                false
                            )
                        }
                    )
                    .button(
                        AnswerButton(R.string.record_photo_gallery_video) {
                            onSourceSelected(
                                true
                            )
                        }
                    )
                    .show()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.take_photo).onClick(this::takePhoto)
        findViewById<TextView>(R.id.record_video).onClick(this::recordVideo)
        findViewById<TextView>(R.id.select_photo).onClick(this::selectFromGallery)

        // Both extras are required. If either is missing or has the wrong type, onCreate returns
        // after wiring the buttons, leaving only the manual choices.
        val type = intent.getSerializableExtra("type") as? RecordType ?: return
        val uri = intent.extras?.get("uri") as? Uri ?: return
        // For example, type VIDEO gives isVideo = true, and any other type is treated as an image.
        val isVideo = type == RecordType.VIDEO
        checkPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            if (!it) {
                Toast.makeText(
                    this@ExtractImageActivity,
                    R.string.missing_storage_permission,
                    Toast.LENGTH_SHORT
                ).show()
                return@checkPermissions
            }

            // The extracted result arrives through the picker's onImageReady, onVideoReady or
            // onFailure callbacks.
            mImagePicker.extractFromGallery(uri, isVideo)
        }

    }

}
