/*
 * Shows a wait dialog only if an operation lasts more than 300 ms. If hideProgress does not come
 * within 20 seconds, the dialog is replaced by a failure that finishes the activity on OK.
 */
package com.renrilio.momentopearl.app.controller

import android.app.AlertDialog
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showWaitDialog

abstract class BaseGemListControllerLink : BaseController.IView
{
    private var mWaitDialog : AlertDialog? = null

    private val mShowProgressProc = Runnable {
        if(!activity.isFinishing)
            mWaitDialog = activity.showWaitDialog()
    }

    private val mAwaitTimeoutProc = Runnable {
        hideProgressOnly()
        showFailure(onOk = activity::finish)
    }

    fun showProgress()
    {
        // Cancelling both pending tasks first makes repeated showProgress calls restart the delays
        // instead of stacking them.
        Util.cancelUiTask(mShowProgressProc)
        Util.cancelUiTask(mAwaitTimeoutProc)

        Util.runUiLater(300, mShowProgressProc)
        Util.runUiLater(20000, mAwaitTimeoutProc)
    }

    private fun hideProgressOnly()
    {
        Util.cancelUiTask(mShowProgressProc)
        Util.cancelUiTask(mAwaitTimeoutProc)

        mWaitDialog?.cancel()
        mWaitDialog = null
    }

    fun hideProgress()
    {
        hideProgressOnly()
    }

    fun showFailure(text: String? = null, onOk : (() -> Unit)? = null)
    {
        // Cancels the pending progress tasks so the timeout cannot fire after a failure is already
        // shown.
        hideProgressOnly()
        activity.showFailure(text, onOk)
    }
}
