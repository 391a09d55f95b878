/*
 * A full-screen bottom dialog that lists shared gems, each with its name and a subtitle naming the
 * peer. The subtitle wording depends on whether the user owns the gem. Tapping a row passes that
 * item to onGemSelected and closes the dialog. The list is fixed at construction. The adapter is
 * created lazily and attached to the recycler on the first visibility dispatch.
 */
package com.renrilio.momentopearl.ui.gemlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.gem.SharedGemItem
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.BaseBottomDialog
import com.renrilio.momentopearl.util.onClick

class SharedGemListDialog(activity: BaseActivity,
                          private val gems: List<SharedGemItem>,
                          private val onGemSelected: (SharedGemItem) -> Unit)
    : BaseBottomDialog(activity, R.layout.view_shared_gems_dialog) {
    override val fullScreen = true
    override val bottomContainer: View
        get() = scrollFrame.findViewById(R.id.recycler)

    /**
     * No locking is used. In this class the adapter is touched only from
     * onFirstVisibilityDispatch, on the view's thread.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) {
        object : RecyclerView.Adapter<InnerViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder =
                InnerViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_shared_gems_item, parent, false)
                )

            override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
                holder.bind(gems[position])
            }

            /**
             * The count is fixed because the list never changes after construction.
             */
            override fun getItemCount(): Int = gems.size
        }
    }

    override fun onFirstVisibilityDispatch() {
        scrollFrame.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@SharedGemListDialog.adapter
        }
        // The recycler is configured before the base class runs, so whatever the base class does
        // at this point finds the adapter already in place.
        super.onFirstVisibilityDispatch()
    }

    inner class InnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        /**
         * This is assigned in bind before a row is shown, so the click listener in init always has
         * an item.
         */
        lateinit var item: SharedGemItem

        init {
            view.setOnClickListener(onClick {
                // The selection callback runs before the dialog is dismissed.
                onGemSelected(item)
                dismiss()
            })
        }

        fun bind(gem: SharedGemItem) {
            item = gem
            title.text = gem.name
            // Both branches format the same gem.peer value into different strings: the owner
            // wording when isOwner is true, and the non-owner wording otherwise.
            subtitle.text =
                if (gem.isOwner) activity.getString(
                    R.string.gem_select_shared_gem_owner,
                    gem.peer
                )
                else activity.getString(R.string.gem_select_shared_gem_not_owner, gem.peer)
        }
    }
}
