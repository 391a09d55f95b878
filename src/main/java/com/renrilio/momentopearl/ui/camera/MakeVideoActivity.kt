/*
 * Hands video capture to another app and relays its outcome. onCreate starts the capture into a
 * new temp file, and onSaveInstanceState keeps that file's path across re-creation.
 * onActivityResult keeps the file only if something was written, otherwise deletes it, and
 * finishes in both cases.
 */
package com.renrilio.momentopearl.ui.camera

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.renrilio.momentopearl.util.Util
import java.io.File

/**
 * Records a video with the device's camera app and returns the path of the MP4 in "file". The
 * caller copies the file and then deletes it.
 */
class MakeVideoActivity : AppCompatActivity() {
    /**
     * Set in either branch of onCreate before any other method reads it.
     */
    private lateinit var mFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A re-created screen keeps waiting for the camera app it has already started.
        savedInstanceState?.getString("file")?.let {
            mFile = File(it)
            return
        }

        mFile = File(Util.tempFile().path + ".mp4")
        // The camera app writes through a FileProvider content Uri, which the write grant flag
        // lets it open; the authority must match the provider declared in the manifest.
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.provider", mFile))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, 1)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the request, the activity ends with no result set, which the
            // caller receives as cancelled.
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("file", mFile.absolutePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a recording the camera app actually wrote is returned.
        if (resultCode == RESULT_OK && mFile.length() > 0)
            setResult(RESULT_OK, Intent().putExtra("file", mFile.absolutePath))
        else
            mFile.delete()
        finish()
    }
}
