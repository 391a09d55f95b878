/*
 * Copies one gem onto another when a pair of tags is read, passing progress display through to the
 * attached view and showing a toast when both ids match or the copy succeeds.
 */
package com.renrilio.momentopearl.app.controller

import android.widget.Toast
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.GemManager
import kotlinx.coroutines.isActive

class CopyGemController : BaseController<CopyGemController.IView>() {
    override fun showProgress() {
        mView?.showProgress()
    }

    override fun hideProgress() {
        mView?.hideProgress()
    }

    fun onTagDetected(from: String, to: String) {
        // A new detection is ignored while the view still reports a copy in progress.
        if (mView?.isInProgress() == true) return
        if (from == to) {
            Toast.makeText(App.app(), R.string.copy_gem_duplicate_gem, Toast.LENGTH_SHORT).show()
            return
        }
        asyncOperation {
            GemManager.copyGem(from, to).let {
                // The result becomes null when the coroutine is no longer active or the view has
                // stopped showing progress, so a late result is dropped and no success toast is
                // shown.
                if (!isActive || mView?.isInProgress() != true) null
                else if (it?.isSuccess == true) {
                    Toast.makeText(App.app(), R.string.copy_gem_success, Toast.LENGTH_SHORT).show()
                    it
                } else it
            }
        }
    }

    interface IView : BaseController.IView {
        fun showProgress()
        fun hideProgress()
        fun isInProgress(): Boolean
    }
}
