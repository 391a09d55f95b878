/*
 * Shows the records of one gem and lets a subclass act on taps. Clicks are wired once per
 * ViewHolder and read mRecord at click time, so a recycled holder acts on whatever record it was
 * last bound to. Positions are looked up with indexOf at each tap rather than stored. The abstract
 * callbacks do the real work; rename and remove pass a confirm lambda that updates the shown list
 * only when the subclass calls it.
 */
package com.renrilio.momentopearl.ui.gemlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.gem.Gem
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.visibleIf
import java.util.Collections

/**
 * The records of one expanded gem. Rows are reordered and removed in gem.records itself, so the
 * indices passed to onRecordClick always match the gem's list.
 */
abstract class GemRecordListAdapter : RecyclerView.Adapter<GemRecordListAdapter.ViewHolder>() {
    abstract fun onRecordClick(gem: Gem, index: Int)
    abstract fun onRecordStar(gem: Gem, record: GemRecord)
    abstract fun onSwapRecords(gem: Gem, from: Int, to: Int)
    /**
     * For both rename and remove, the row changes only when the subclass calls confirm; otherwise
     * it stays as shown.
     */
    abstract fun onRenameRecord(gem: Gem, record: GemRecord, confirm: () -> Unit)
    abstract fun onRemoveRecord(gem: Gem, record: GemRecord, confirm: () -> Unit)

    private var mGem: Gem? = null
    // Gem.from builds records as an ArrayList
    private val mRecords get() = mGem?.records as MutableList<GemRecord>

    fun setGem(gem: Gem) {
        mGem = gem
        notifyDataSetChanged()
    }

    /**
     * Zero rows before setGem, so onBindViewHolder never reads mRecords while mGem is null.
     */
    override fun getItemCount() = mGem?.records?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(mRecords[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.view_gem_record, parent, false))

    inner class ViewHolder(private val mFrame: View) : RecyclerView.ViewHolder(mFrame) {
        private lateinit var mRecord: GemRecord

        init {
            mFrame.onClick { onRecordClick(mGem!!, mRecords.indexOf(mRecord)) }
            mFrame.findViewById<ImageView>(R.id.record_public).onClick {
                // The server toggles the flag, so the row follows it at once.
                mRecord.isPublic = !mRecord.isPublic
                update()
                onRecordStar(mGem!!, mRecord)
            }
            mFrame.findViewById<ImageView>(R.id.record_move_up).onClick {
                val from = mRecords.indexOf(mRecord)
                // The top row cannot move up. Example: rows A, B, C and a tap on C give from 2,
                // the list becomes A, C, B and the subclass hears (2, 1).
                if (from > 0) {
                    Collections.swap(mRecords, from, from - 1)
                    notifyItemMoved(from, from - 1)
                    onSwapRecords(mGem!!, from, from - 1)
                }
            }
            mFrame.findViewById<ImageView>(R.id.record_rename).onClick {
                onRenameRecord(mGem!!, mRecord) { notifyItemChanged(mRecords.indexOf(mRecord)) }
            }
            mFrame.findViewById<ImageView>(R.id.record_remove).onClick {
                onRemoveRecord(mGem!!, mRecord) {
                    val index = mRecords.indexOf(mRecord)
                    // -1 means the record has already left the list, so a repeated confirm removes
                    // nothing.
                    if (index != -1) {
                        mRecords.removeAt(index)
                        notifyItemRemoved(index)
                    }
                }
            }
        }

        private fun update() {
            mFrame.findViewById<TextView>(R.id.record_name).text = mRecord.title
            mFrame.findViewById<ImageView>(R.id.record_type).setImageDrawable(
                AppCompatResources.getDrawable(mFrame.context, mRecord.type.iconRes))
            mFrame.findViewById<ImageView>(R.id.record_public).setImageDrawable(AppCompatResources.getDrawable(mFrame.context,
                if (mRecord.isPublic) R.drawable.vector_eye_show else R.drawable.vector_eye_hide))
            // Non-removable records keep an invisible, not gone, remove icon, so every row keeps
            // the same layout.
            mFrame.findViewById<ImageView>(R.id.record_remove).visibleIf(mRecord.type.removable)
        }

        fun bind(record: GemRecord) {
            mRecord = record
            update()
        }
    }
}
