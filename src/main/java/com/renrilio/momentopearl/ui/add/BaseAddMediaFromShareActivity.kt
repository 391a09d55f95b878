/*
 * Imports a shared media file before the add-record form is shown. onCreate checks that the
 * intent's type matches this activity's media type and that a uri or file path is present, then
 * requests storage permission. In a coroutine, a uri is resolved to a file, which is copied into
 * the cache under a fresh name. That name becomes mFileName, and only then is startUi allowed to
 * run. Any failure shows a toast and finishes, and a cancelled upload deletes the cached copy.
 */
package com.renrilio.momentopearl.ui.add

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.extractFile
import com.renrilio.momentopearl.util.showWaitDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseAddMediaFromShareActivity : BaseAddRecordActivity() {

    protected abstract val TAG: String
    protected abstract val mMediaType: RecordType

    /**
     * Gate for startUi. Any call before the import completes is ignored.
     */
    private var mUiStarted = false

    override fun startUi() {
        if (mUiStarted) super.startUi()
    }

    /**
     * Returns the cache base name, not a path. It returns null for null input or any copy
     * exception. An existing cache file with that name is overwritten.
     */
    private suspend fun copyToCache(fileName: String?): String? {
        if (fileName == null) return null
        val baseName = Util.newFileName(mMediaType)
        return withContext(Dispatchers.IO) {
            try {
                File(fileName).copyTo(Util.cachedFile(baseName), true)
            } catch (e: Exception) {
                return@withContext null
            }
            baseName
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val type: RecordType = (intent.getSerializableExtra("type") as? RecordType ?: return)
        // A type meant for a different subclass, for example a non-sound type reaching the
        // recording screen, closes the activity.
        if (type != mMediaType) {
            finish()
            return
        }
        val bundle = intent.extras
        val uri = bundle?.get("uri") as? Uri
        // A var because a resolved uri replaces it. When both are given, the uri wins.
        var fileName = bundle?.getString("file")
        if (uri == null && fileName == null) {
            finish()
            return
        }
        checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) { granted ->
            if (!granted) {
                Toast.makeText(this, R.string.missing_storage_permission, Toast.LENGTH_SHORT).show()
                finish()
                return@checkPermissions
            }
            val dialog = showWaitDialog()
            launch {
                if (uri != null) {
                    fileName = uri.extractFile()?.absolutePath
                    if (fileName == null) {
                        Toast.makeText(this@BaseAddMediaFromShareActivity, R.string.record_share_import_failed, Toast.LENGTH_SHORT).show()
                        dialog.cancel()
                        finish()
                        return@launch
                    }
                }
                // Stops quietly if the coroutine scope was cancelled while the uri was being
                // resolved.
                if (!isActive) return@launch
                val localFileName = copyToCache(fileName)
                if (localFileName == null) {
                    Toast.makeText(this@BaseAddMediaFromShareActivity, R.string.record_share_import_failed, Toast.LENGTH_SHORT).show()
                    dialog.cancel()
                    finish()
                    return@launch
                }
                // Subclasses and onUploadCanceled rely on this cache name.
                mFileName = localFileName
                if (!isActive) return@launch
                dialog.cancel()
                // Must be set before startUi, or the override above would skip the superclass
                // setup.
                mUiStarted = true
                startUi()
            }
        }
    }

    override fun onUploadCanceled() {
        // Removes the cached import. Does nothing if no file was imported.
        mFileName?.let(Util::deleteRecordFile)
    }
}
