/*
 * Holds extension helpers for showing and closing dialogs from a Context or BaseActivity. Both
 * progress builders create, set up and show a ProgressDialog, then return it so the caller can
 * dismiss it later. The failure helpers go through ConfirmDialog with a single OK button.
 */
package com.renrilio.momentopearl.util

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

import androidx.annotation.StringRes

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity

/**
 * Does nothing on null and swallows any exception that dismiss throws, so callers need no checks
 * of their own.
 */
fun Dialog?.safeDismiss() = this?.let {
    try {
        it.dismiss()
    } catch (e: Exception) {
    }
}

fun Context.showProgressDialog(
    @StringRes messageId: Int,
    cancelable: Boolean = false,
    onCancel: (() -> Unit)? = null
): ProgressDialog = ProgressDialog(this).also { progressDialog ->
    progressDialog.setMessage(getString(messageId))
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
    // A null format hides the numeric progress text below the horizontal bar.
    progressDialog.setProgressNumberFormat(null)
    progressDialog.setCancelable(cancelable)
    if (onCancel != null) {
        // Here onCancel runs only from the Cancel button, before cancel() is called. A back press
        // on a cancelable dialog does not invoke it.
        progressDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(android.R.string.cancel)
        ) { dialog, _ ->
            onCancel()
            dialog.cancel()
        }
    }
    progressDialog.show()
}

fun Context.showWaitDialog(
    @StringRes messageId: Int = R.string.wait_dialog_message,
    cancelable: Boolean = false,
    onCancel: (() -> Unit)? = null
): ProgressDialog = ProgressDialog(this).also { progressDialog ->
    progressDialog.setMessage(getString(messageId))
    progressDialog.setCancelable(cancelable)
    if (onCancel != null) {
        progressDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(android.R.string.cancel)
        ) { dialog, _ -> dialog.cancel() }
        // onCancel runs only when the dialog is cancelled, not when the caller dismisses it
        progressDialog.setOnCancelListener {
            onCancel()
        }
    }
    progressDialog.show()
}

fun BaseActivity.showFailure(text: String? = null, onOk: (() -> Unit)? = null) {
    // When text is null, the generic failure message resource is used.
    ConfirmDialog(this)
        .title(text ?: getString(R.string.failure_dialog_message))
        .button(OkAnswerButton(callback = onOk))
        .show()
}

fun BaseActivity.showFailure(@StringRes textResId: Int, onOk: (() -> Unit)? = null) {
    showFailure(getString(textResId), onOk)
}
