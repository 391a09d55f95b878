/*
 * Shows the user's gems in a vertical list and turns each adapter callback into a confirm dialog,
 * a text query, another activity or a call on the controller. The anonymous adapter sends actions
 * on gems and their records to mController. Several callbacks also change the in-memory Gem or
 * GemRecord, then call the confirm lambda the adapter passed in. Data comes back through
 * mControllerLink: the controller calls setGemList, which fills the adapter and updates the
 * empty-list message. onCreate wires the RecyclerView before attaching the link, and onDestroy
 * detaches both the adapter and the controller.
 */
package com.renrilio.momentopearl.ui.gemlist

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.GemListController
import com.renrilio.momentopearl.data.model.gem.Gem
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.ui.QueryTextActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.nfc.NfcCopyGemActivity
import com.renrilio.momentopearl.ui.playback.PlaybackActivity
import com.renrilio.momentopearl.util.AnswerButton
import com.renrilio.momentopearl.util.CancelAnswerButton
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.NoAnswerButton
import com.renrilio.momentopearl.util.OkAnswerButton
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.YesAnswerButton
import com.renrilio.momentopearl.util.showIf

class GemListActivity : BaseActivity() {

    override val mContentResId = R.layout.activity_gems

    /**
     * This anonymous adapter uses mController, which is declared below it, but only inside
     * callbacks that run after construction, so the property is initialized by the time any of
     * them fires.
     */
    private val mAdapter = object : GemListAdapter(this@GemListActivity) {
        override fun onLockGem(gem: Gem) = mController.lockGem(gem)

        // The text query opens with the current name filled in. A cancelled query, a null result
        // or an unchanged name does nothing. Otherwise the rename goes to the controller, the
        // in-memory gem is updated as well and confirm is called.
        override fun onRenameGem(gem: Gem, confirm: () -> Unit) {
            val hint = getString(R.string.rename_gem_hint, gem.name)
            val options = QueryTextActivity.Options(R.string.rename_gem_title, hint)
                    .oldText(gem.name)
                    .singleline()
                    .buttonText(R.string.rename_button)
            QueryTextActivity.start(activity, options) { resultCode, intent ->
                if(resultCode == Activity.RESULT_OK) {
                    val resultText = QueryTextActivity.getResultText(intent)
                    if(resultText != null)
                        if(gem.name != resultText) {
                            mController.renameGem(gem, resultText)
                            gem.name = resultText
                            confirm()
                        }
                }
            }
        }

        // recentSharingEmail fills in the address field and is overwritten with each accepted
        // address, so the next share starts with the last one entered. The success dialog is built
        // first and only its show reference is given to the controller, so it appears only if the
        // controller invokes that callback.
        override fun onShareGem(gem: Gem) {
            val hint = getString(R.string.gem_share_to_hint)
            val options = QueryTextActivity.Options(R.string.gem_share_to_title, hint)
                    .oldText(recentSharingEmail)
                    .asEmail()
                    .singleline()
                    .buttonText(R.string.action_share)
            QueryTextActivity.start(activity, options) { resultCode, intent ->
                if(resultCode == Activity.RESULT_OK) {
                    val resultText = QueryTextActivity.getResultText(intent)
                    if(resultText != null) {
                        recentSharingEmail = resultText
                        val okDialog = ConfirmDialog(this@GemListActivity)
                                .title(R.string.gem_share_request_success_title)
                                .subtitle(getString(R.string.gem_share_request_success_subtitle, resultText))
                                .button(OkAnswerButton())
                        mController.shareGem(gem, resultText, okDialog::show)
                    }
                }
            }
        }

        // The subtitle names the current sharing peer. On the yes button, stopShareGem receives
        // the controller's own refresh as its completion callback.
        override fun onStopShareGem(gem: Gem) {
            ConfirmDialog(activity)
                    .title(gem.name)
                    .subtitle(getString(R.string.gem_share_stop_subtitle, gem.sharingPeer))
                    .button(AnswerButton(R.string.gem_share_stop_yes_button, true) {
                        mController.stopShareGem(gem, mController::refresh)
                    })
                    .button(CancelAnswerButton())
                    .show()
        }

        override fun onToggleSharingNotifications(gem: Gem, callback: () -> Unit)
                = mController.toggleSharedGemNotifications(gem, callback)

        // After the controller removes the gem, confirm is called, and checkEmptyGemList runs last
        // so the empty message reflects the adapter's item count after that confirmation.
        override fun onRemoveGem(gem: Gem, confirm: () -> Unit) {
            ConfirmDialog(activity)
                    .title(getString(R.string.remove_gem_dialog_title, Util.shortenText(gem.name)))
                    .subtitle(R.string.remove_item_dialog_subtitle)
                    .button(YesAnswerButton(true) {
                        mController.removeGem(gem)
                        confirm()
                        checkEmptyGemList()
                    })
                    .button(NoAnswerButton())
                    .show()
        }

        // Playback receives the gem's whole record list together with the tapped index rather than
        // a single record.
        override fun onRecordClick(gem: Gem, index: Int) {
            PlaybackActivity.start(activity, gem.records, index)
        }

        override fun onRecordStar(gem: Gem, record: GemRecord) {
            mController.starRecord(gem, record)
        }

        // Same confirm flow as gem removal, but no empty-list check follows, because the gem count
        // is not touched here.
        override fun onRemoveRecord(gem: Gem, record: GemRecord, confirm: () -> Unit) {
            ConfirmDialog(activity)
                    .title(getString(R.string.remove_record_dialog_title, Util.shortenText(record.title)))
                    .subtitle(R.string.remove_item_dialog_subtitle)
                    .button(YesAnswerButton(true) { mController.removeRecord(gem, record); confirm() })
                    .button(NoAnswerButton())
                    .show()
        }

        // Mirrors gem renaming: the query is filled in with the record title, and only a non-null,
        // changed title reaches the controller, updates the record in memory and triggers confirm.
        override fun onRenameRecord(gem: Gem, record: GemRecord, confirm: () -> Unit) {
            val hint = getString(R.string.rename_gem_record_hint, record.title)
            val options = QueryTextActivity.Options(R.string.rename_gem_record_title, hint)
                    .oldText(record.title)
                    .singleline()
                    .buttonText(R.string.rename_button)
            QueryTextActivity.start(activity, options) { resultCode, intent ->
                if(resultCode == Activity.RESULT_OK) {
                    val resultText = QueryTextActivity.getResultText(intent)
                    if(resultText != null)
                        if(record.title != resultText) {
                            mController.renameRecord(gem, record, resultText)
                            record.title = resultText
                            confirm()
                        }
                }
            }
        }

        // The from and to positions go to the controller unchanged.
        override fun onSwapRecords(gem: Gem, from: Int, to: Int)
                = mController.swapRecords(gem, from, to)

        // Launches NfcCopyGemActivity through sarManager with the gem's id and name under the keys
        // "tag ID" and "name". The result callback ignores both of its arguments and always calls
        // the controller's refresh.
        override fun onGemLongClick(gem: Gem) {
                sarManager.start(
                    NfcCopyGemActivity::class.java,
                    mapOf("tag ID" to gem.id,
                          "name" to gem.name),
                    { _, _ -> mController.refresh() }
                )
        }
    }
    internal val mController = GemListController()
    /**
     * This is the object the controller calls back through; activity always resolves to this
     * screen.
     */
    private val mControllerLink = object : GemListController.Link() {
        override val activity get() = this@GemListActivity

        // Each list pushed by the controller replaces the adapter's gems and then re-evaluates the
        // empty-list message.
        override fun setGemList(gems: List<Gem>) {
            mAdapter.updateGems(gems)
            checkEmptyGemList()
        }
    }

    /**
     * The title is visible only when the adapter holds zero items, and its text is set on every
     * call whether or not it is shown.
     */
    internal fun checkEmptyGemList() {
        val isEmpty = mAdapter.itemCount == 0
        findViewById<TextView>(R.id.empty_list_title).showIf(isEmpty)
        findViewById<TextView>(R.id.empty_list_title).setText(R.string.gems_empty)
    }

    /**
     * The layout manager and adapter are set before attach, so any list pushed through the link
     * during attach reaches an already wired RecyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.gem_list).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.gem_list).adapter = mAdapter
        mController.attach(mControllerLink)
    }

    /**
     * Both detaches run after the base class teardown, the adapter first and then the controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAdapter.detach()
        mController.detach()
    }

    companion object {
        /**
         * Because it lives in the companion object, the address is shared by all instances and
         * lasts only as long as the process. It starts empty and is never persisted.
         */
        @Deprecated("Store this in the shared preferences") var recentSharingEmail = ""
    }
}
