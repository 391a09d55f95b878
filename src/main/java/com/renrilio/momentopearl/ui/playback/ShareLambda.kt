package com.renrilio.momentopearl.ui.playback

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.copyFileForSharing

/**
 * The share action used by [PlaybackFragment].
 *
 * Copies the file for sharing.  If successful, uses an implicit intent to invoke
 * other apps on the user's device for sharing.
 *
 * @param fragment the parent fragment.
 * @param fileName the name of the content file.
 * @param activity the Activity inside which the operation is being performed.
 * @param dialog a progress dialog that is to be dismissed on completion of this operation.
 */
internal class ShareLambda(

    private val activity: BaseActivity,
    private val fileName: String,
    private val fragment: PlaybackFragment,
    private val dialog: ProgressDialog

) {

    suspend operator fun invoke() {
        // Copy the file.
        val type = fragment.mRecord.type
        // A null uri means the copy failed.
        val uri = copyFileForSharing(activity, fileName, type)
        // Dismissed before checking the result, so the dialog closes on both the failure and
        // success paths.
        dialog.dismiss()

        // Failed?
        if (uri == null) {
            Toast.makeText(activity, R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
            return
        }

        // Success.  Set up an intent.
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // The record's MIME type limits the chooser to apps that accept this kind of content.
            intent.type = fragment.mRecord.type.mimeType
            // Without this flag the receiving app could not read the copied file through the uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)

            // Invoke share intent.
            activity.startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            // Failing to start the chooser is reported with the same message as a failed copy.
            Toast.makeText(activity, R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
        }
    }

}
