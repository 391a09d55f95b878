/*
 * Shows the public gem records in a vertical list and ties that list to PublicGemListController.
 * The controller pushes record lists through mControllerLink, which hands them to the adapter and
 * then refreshes the empty-list label. Tapping a row opens playback at that index. The remove icon
 * asks for confirmation before the record is dropped from both the controller and the adapter. The
 * controller is attached in onCreate, after the list view has its adapter, and detached in
 * onDestroy.
 */
package com.renrilio.momentopearl.ui.gemlist

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.BaseController
import com.renrilio.momentopearl.app.controller.PublicGemListController
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.playback.PlaybackActivity
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.NoAnswerButton
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.YesAnswerButton
import com.renrilio.momentopearl.util.showIf

class PublicGemListActivity : BaseActivity() {
    override val mContentResId: Int = R.layout.activity_gems
    private val mAdapter = object : PublicGemListAdapter() {
        override fun onRecordClick(index: Int) {
            // Playback gets the adapter's whole current list plus the tapped position, not just
            // the single record.
            PlaybackActivity.start(this@PublicGemListActivity, records(), index)
        }

        override fun onRemoveRecord(record: GemRecord, confirm: () -> Unit) {
            ConfirmDialog(this@PublicGemListActivity)
                .title(
                    getString(
                        R.string.remove_record_dialog_title,
                        Util.shortenText(record.title)
                    )
                )
                .button(YesAnswerButton(true) {
                    // Order matters here: the controller drops the record first, confirm() then
                    // takes it out of the adapter's list, and only after that does
                    // checkEmptyGemList read itemCount, so the label sees the shortened list.
                    mController.removeRecord(record)
                    confirm()
                    checkEmptyGemList()
                })
                .button(NoAnswerButton())
                .show()
        }
    }
    internal val mController = PublicGemListController()
    private val mControllerLink = object : PublicGemListController.Link() {
        // Each push replaces the adapter's contents wholesale rather than merging.
        override fun setRecordList(records: List<GemRecord>) {
            mAdapter.updateRecords(records)
            checkEmptyGemList()
        }

        override val activity: PublicGemListActivity get() = this@PublicGemListActivity
    }

    internal fun checkEmptyGemList() {
        // Emptiness is read from the adapter's row count, so it reflects removals made through the
        // adapter as well as full list pushes.
        val empty = mAdapter.itemCount == 0
        findViewById<TextView>(R.id.empty_list_title).showIf(empty)
        // The text is set on every call whether or not the label is shown.
        findViewById<TextView>(R.id.empty_list_title).setText(R.string.public_gems_empty)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.gem_list).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.gem_list).adapter = mAdapter
        // Attaching after the adapter is set means any list the controller hands over lands in an
        // adapter already bound to the view.
        mController.attach(mControllerLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops the controller from calling back into a destroyed activity through
        // the link.
        mController.detach()
    }
}
