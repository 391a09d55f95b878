/*
 * Uploads a file through S3Helper while a progress dialog shows the transfer's percent. Cancelling
 * the dialog cancels the transfer. The monitor returned by upload is kept so that the dialog and
 * onDetach can stop it. The final result goes to the view's onTransferComplete.
 */
package com.renrilio.momentopearl.app.controller

import android.app.ProgressDialog
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.showProgressDialog
import com.renrilio.momentopearl.util.helper.S3Helper
import java.io.FileNotFoundException

class S3TransferController : BaseController<S3TransferController.IView>() {
    private var mMonitor: S3Helper.Monitor? = null
    private var mProgressDialog: ProgressDialog? = null
    /**
     * One callback serves every upload; progress updates are dropped when no dialog is open.
     */
    private val mTransferCallback: S3Helper.TransferCallback = object : S3Helper.TransferCallback {
        override fun onProgress(percent: Int) {
            mProgressDialog?.progress = percent
        }

        override fun onComplete(success: Boolean) {
            mView?.onTransferComplete(success)
        }
    }

    override fun showProgress() {
        mView?.let { view ->
            hideProgress()

            mProgressDialog = view.activity.get()?.showProgressDialog(
                R.string.wait_dialog_message
            ) { mMonitor?.cancel(); mMonitor = null }
        }
    }

    override fun hideProgress() {
        mProgressDialog?.cancel()
        mProgressDialog = null
    }

    override fun showFailure(text: String?) {
        hideProgress()

        super.showFailure(text)
    }

    override fun onDetach(view: IView, isDestroying: Boolean) {
        super.onDetach(view, isDestroying)
        mMonitor?.cancel()
    }

    fun upload(fileName: String) {
        try {
            mMonitor = S3Helper.upload(fileName, mTransferCallback)
        } catch (ex: FileNotFoundException) {
            // A missing file goes to showFailure, which also closes the dialog.
            showFailure()
        }
    }

    interface IView : BaseController.IView {
        fun onTransferComplete(success: Boolean)
    }
}
