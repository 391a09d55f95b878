/*
 * Shows a preview of the photo whose path comes in the "file" extra, lets the user name it, and
 * returns the result tagged as an image. A missing path closes the screen before any base setup
 * runs. The bitmap loads in a coroutine behind a wait dialog, and the screen closes if loading
 * returns null. The photo file is deleted when the screen closes without a finished upload.
 */
package com.renrilio.momentopearl.ui.add

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.coroutines.launch

/**
 * 预览照片并输入名称的界面
 */
class PreviewPhotoActivity : BaseAddRecordActivity() {
    override val mContentResId: Int = R.layout.activity_preview_photo
    override val mDefaultNameRes: Int = R.string.record_photo_default_photo_name

    override fun setupInputForm() {
        super.setupInputForm()
        findViewById<TextView>(R.id.hint_message).setText(R.string.record_photo_name_photo_hint)
    }

    override fun finalizeResult(result: Intent) {
        result.putExtra("type", RecordType.IMAGE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, because the base setup and the later upload depend on it.
        mFileName = intent.extras?.get("file") as? String
        if (mFileName == null) {
            finish()
            return
        }

        super.onCreate(savedInstanceState)

        val waitDialog = showWaitDialog()
        launch {
            val bitmap = Util.loadBitmap(mFileName!!)
            if (bitmap == null) {
                waitDialog.dismiss()
                finish()
                return@launch
            }
            findViewById<ImageView>(R.id.preview).setImageBitmap(bitmap)
            waitDialog.dismiss()
        }
    }

    override fun onUploadCanceled() {
        Util.deleteRecordFile(mFileName)
    }
}
