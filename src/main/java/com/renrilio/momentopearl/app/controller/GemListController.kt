/*
 * Drives a gem list screen by loading the gem list and forwarding gem and record edits, deletions,
 * locking and cloud sharing to GemManager. Each action runs inside asyncOperation from the base
 * controller, and the block's last expression, the manager's result, is the lambda's value.
 * Attaching a view triggers refresh, which converts raw items to Gem objects and hands them to the
 * view. A failed load sets criticalFailure, after which dismissing a failure message closes the
 * view's activity.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.gem.Gem
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.util.Util

class GemListController : BaseController<GemListController.Link>(){
    /**
     * Set only when the list load fails and never cleared afterwards; read by the dismiss callback
     * in showFailure.
     */
    private var criticalFailure = false

    override fun showProgress() {
        mView?.showProgress()
    }

    override fun hideProgress() {
        mView?.hideProgress()
    }

    override fun showFailure(text: String?){
        // The lambda is given to the view's failure display, and when it runs it finishes the
        // activity only if criticalFailure is set.
        mView?.showFailure(text){
            if(criticalFailure){
                mView?.activity?.finish()
            }
        }
    }

    fun refresh(){
        asyncOperation {
            val result = GemManager.getGemList()
            if(result?.isSuccess == true){
                // Presized to the raw count, or zero when items is null; entries where Gem.from
                // returns null are dropped, so three raw items with one unconvertible yield two
                // gems.
                val gems = ArrayList<Gem>(result.items?.size ?: 0)
                result.items?.forEach { raw -> Gem.from(raw)?.let { gems.add(it) } }
                mView?.setGemList(gems)
            }else{
                // A null result also lands here, because null?.isSuccess == true is false.
                criticalFailure = true
            }
            result
        }
    }

    fun starRecord(gem: Gem, record: GemRecord){
        asyncOperation {
            GemManager.toggleRecordPublicness(gem.id, record.id)
        }
    }

    fun renameGem(gem:Gem, newName:String){
        asyncOperation {
            GemManager.renameGem(gem.id, newName)
        }
    }

    fun swapRecords(gem: Gem, from:Int, to:Int){
        asyncOperation {
            GemManager.swapRecords(gem.id, from, to)
        }
    }

    fun removeGem(gem: Gem){
        asyncOperation {
            val result = GemManager.deleteGem(gem.id)
            /** delete every record of the removed gem */
            if(result?.isSuccess == true){
                // Util.deleteRecord runs only after GemManager reports success, so a failed delete
                // leaves the records untouched.
                gem.records.forEach {
                    Util.deleteRecord(it)
                }
            }

            result
        }
    }

    fun renameRecord(gem: Gem, record:GemRecord, newName:String){
        asyncOperation {
            GemManager.renameRecord(gem.id, record.id, newName)
        }
    }

    fun removeRecord(gem: Gem, record: GemRecord){
        asyncOperation {
            val result = GemManager.deleteRecord(gem.id, record.id)
            if(result?.isSuccess == true){
                // Same order as removeGem, applied to the single record.
                Util.deleteRecord(record)
            }

            result
        }
    }

    fun lockGem(gem: Gem){
        asyncOperation {
            GemManager.toggleGemLock(gem.id)
        }
    }

    fun shareGem(gem:Gem, email:String, callback:()->Unit){
        asyncOperation {
            val result = GemManager.cloudShareRequest(gem.id, email)
            // The callback runs inside the async block and only on success.
            if(result?.isSuccess == true)
                callback()

            result
        }
    }

    fun stopShareGem(gem:Gem, callback: () -> Unit){
        asyncOperation {
            // shareInfo must be non-null here, otherwise the !! throws.
            val result = GemManager.cloudShareStop(gem.shareInfo!!.id)
            if(result?.isSuccess == true)
                callback()

            result
        }
    }

    fun toggleSharedGemNotifications(gem:Gem, callback:()->Unit){
        asyncOperation {
            // Sends the inverse of the current flag, so enabled becomes disabled; the gem object
            // itself is not changed.
            val result = GemManager.cloudShareSetNotifications(gem.shareInfo!!.id, !gem.shareInfo!!.notificationsEnabled)
            if(result?.isSuccess == true)
                callback()

            result
        }
    }

    override fun onAttach(view: Link) {
        super.onAttach(view)

        // Every attach reloads the list.
        refresh()
    }

    /**
     * Adds setGemList to the base link, which refresh calls with the converted gems.
     */
    abstract class Link: BaseGemListControllerLink(){
        abstract fun setGemList(gems:List<Gem>)
    }
}
