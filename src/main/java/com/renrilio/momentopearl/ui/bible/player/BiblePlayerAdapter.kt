package com.renrilio.momentopearl.ui.bible.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.player.PlayerObserver
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.bible.BibleItemViewHolder

// Returns false to leave the child out of the list
typealias BibleEntryFilterProc = (BibleEntry, Int) -> Boolean

/**
 * Lists the children of one BibleEntry, optionally filtered, and binds each through a
 * BibleItemViewHolder. All holders share the adapter's single PlayerObserver. Subclasses supply
 * onItemSelected, which becomes each holder's selection callback. Callers call attach before
 * showing the list and detach when done, which attaches and detaches that observer.
 */
abstract class BiblePlayerAdapter : RecyclerView.Adapter<BiblePlayerAdapter.ViewHolder>() {
    inner class ViewHolder(view: View, parent: View) : RecyclerView.ViewHolder(view) {
        /**
         * Passes the RecyclerView itself as parent, together with the shared observer.
         */
        private val mHolder = BibleItemViewHolder(parent, view, mPlayerObserver, ::onItemSelected)

        fun bind(entry: BibleEntry) { mHolder.bind(entry) }
    }

    private val mPlayerObserver = PlayerObserver()
    private val mEntries = ArrayList<BibleEntry>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.view_bible_item, parent, false), parent)
    }

    override fun getItemCount() = mEntries.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) { holder.bind(mEntries[position]) }

    /**
     * With children [a, b, c] and a filter that keeps odd indexes, the list becomes [b]. A null
     * entry or null children leaves the list empty.
     */
    fun setEntry(entry: BibleEntry?, childFilterProc: BibleEntryFilterProc? = null) {
        mEntries.clear()
        entry?.children?.withIndex()?.forEach {
            // A null filter gives null, which is not false, so every child is kept.
            if (childFilterProc?.invoke(it.value, it.index) != false) mEntries.add(it.value)
        }
        // The whole list was replaced, so every row is refreshed.
        notifyDataSetChanged()
    }

    /**
     * Returns this so the call can be assigned straight to a RecyclerView's adapter.
     */
    fun attach(): BiblePlayerAdapter { mPlayerObserver.attach(); return this }
    fun detach() { mPlayerObserver.detach() }

    protected abstract fun onItemSelected(entry: BibleEntry)
}
