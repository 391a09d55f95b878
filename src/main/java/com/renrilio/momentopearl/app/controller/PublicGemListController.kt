/*
 * Shows the public records kept by GemManager. On attach it loads them in a coroutine launched
 * from the view's activity and hands them to the view. Progress and failure calls go straight to
 * the view.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.gem.GemRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PublicGemListController : BaseController<PublicGemListController.Link>() {
    override fun showProgress() {
        mView?.showProgress()
    }

    override fun hideProgress() {
        mView?.hideProgress()
    }

    override fun showFailure(text: String?) {
        mView?.showFailure(text)
    }

    /**
     * Reads mView again after loading because the view may have detached in the meantime. Returns
     * null when no view is attached.
     */
    private fun refresh(): Job? =
            mView?.let { view ->
                view.activity.launch {
                    val list = GemManager.getPublicRecords()

                    mView?.setRecordList(list)
                }
            }

    /**
     * Removes the record only in GemManager; the list on screen is not reloaded here.
     */
    fun removeRecord(record: GemRecord): Job? =
        mView?.let { view ->
            view.activity.launch {
                GemManager.removePublicRecord(record.eid)
            }
        }

    override fun onAttach(view: PublicGemListController.Link) {
        super.onAttach(view)

        refresh()
    }

    abstract class Link : BaseGemListControllerLink() {
        abstract fun setRecordList(records: List<GemRecord>)
    }
}
