/*
 * Holds its own copy of the GemRecord list and renders each record with its title, a type icon and
 * a remove icon. The host activity supplies what happens on a row tap and on removal.
 * updateRecords replaces the contents wholesale. Each ViewHolder remembers the record it was last
 * bound to and uses it to find the tap index and the entry to remove.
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
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.visibleIf

abstract class PublicGemListAdapter : RecyclerView.Adapter<PublicGemListAdapter.ViewHolder>() {
    abstract fun onRecordClick(index: Int)
    abstract fun onRemoveRecord(record: GemRecord, confirm: () -> Unit)
    private val mRecords = ArrayList<GemRecord>()

    /**
     * The cast hands out the backing list itself as read-only, so callers see later changes to it.
     */
    fun records() = mRecords as List<GemRecord>

    override fun getItemCount() = mRecords.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(mRecords[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.view_public_gem_record, parent, false)
    )

    fun updateRecords(records: List<GemRecord>) {
        mRecords.clear()
        mRecords.addAll(records)
        // There is no per-item diff, so every visible row is rebound.
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val mFrame: View) : RecyclerView.ViewHolder(mFrame) {
        /**
         * This is set in bind before the row can be shown, so the click listeners set up in init
         * always find a record.
         */
        private lateinit var mRecord: GemRecord
        private fun update() {
            mFrame.findViewById<TextView>(R.id.record_name).text = mRecord.title
            mFrame.findViewById<ImageView>(R.id.record_type).setImageDrawable(
                AppCompatResources.getDrawable(
                    mFrame.context,
                    mRecord.type.iconRes
                )
            )
            // The remove icon is shown only for record types marked removable.
            mFrame.findViewById<ImageView>(R.id.record_remove)
                .visibleIf(mRecord.type.removable)
        }

        init {
            mFrame.setOnClickListener(onClick {
                // The index is found by looking up the record, not taken from the row's position.
                // indexOf returns the first equal record, or -1 if it is no longer present, and
                // that value is passed on unchanged.
                mRecords.indexOf(mRecord).let { onRecordClick(it) }
            })
            mFrame.findViewById<ImageView>(R.id.record_remove).setOnClickListener(onClick {
                // The removal lambda runs only if the host calls it. It removes by equality, then
                // notifies using the holder's current adapterPosition.
                onRemoveRecord(mRecord) {
                    mRecords.remove(mRecord)
                    notifyItemRemoved(adapterPosition)
                }
            })
        }

        fun bind(record: GemRecord) {
            mRecord = record
            update()
        }
    }
}
