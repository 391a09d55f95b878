/*
 * Loads the list of shared gems from the cloud when a view attaches and keeps it in memory. Once
 * the reply arrives, it relabels the secondary button and shows it only if the list has items. The
 * request coroutine is kept in job so that onDetach can cancel it. selectSharedGem opens a dialog
 * over the list as last loaded, which is empty before the first successful reply.
 */
package com.renrilio.momentopearl.app.controller

import android.widget.Button
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.gem.SharedGemItem
import com.renrilio.momentopearl.data.model.gem.SharedGemList
import com.renrilio.momentopearl.ui.gemlist.SharedGemListDialog
import com.renrilio.momentopearl.util.showIf
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SharedGemListController : BaseController<SharedGemListController.IView>() {
    interface IView : BaseController.IView {
    }

    /**
     * Replaced as a whole on each successful reply; the dialog is handed this same list object.
     */
    private val sharedGems = mutableListOf<SharedGemItem>()
    private var job: Job? = null

    override fun onAttach(view: IView) {
        job = view.activity.launch {
            GemManager.cloudShareGetList()?.let { reply ->
                if (reply.isSuccess && isActive) {
                    // Cleared before refilling, so a reply whose items are null or rejected by
                    // SharedGemList.from leaves the list empty and the button not shown.
                    sharedGems.clear()
                    reply.items?.let {
                        SharedGemList.from(it)?.let {
                            sharedGems.addAll(it.items)
                        }
                    }
                    mView?.activity?.apply {
                        findViewById<Button>(R.id.secondary_button)?.apply {
                            setText(R.string.gem_share_button)
                            showIf(!sharedGems.isEmpty())
                        }
                    }
                }
                job = null
            }
        }
    }

    override fun onDetach(view: IView, isDestroying: Boolean) {
        super.onDetach(view, isDestroying)
        job?.cancel()
        job = null
    }

    fun selectSharedGem(callback: (SharedGemItem) -> Unit) {
        mView?.activity?.let {
            SharedGemListDialog(it, sharedGems, callback).show()
        }
    }
}
