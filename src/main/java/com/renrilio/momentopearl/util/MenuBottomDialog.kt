/*
 * Shows a bottom dialog listing icon-and-text menu rows, with an optional title and subtitle.
 * setItems and onDismiss are chained builder calls, and setItems appends to the items list that
 * the adapter reads directly without notifying it. setupContent attaches a vertical RecyclerView
 * whose adapter binds each Item into an InnerViewHolder. Tapping a row runs the bound item's
 * callback and then dismisses with 1 if there was a callback and 0 if not. The dismiss callback
 * fires only when dismissResultChanged() reports true.
 */
package com.renrilio.momentopearl.util

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity

open class MenuBottomDialog(activity: BaseActivity, private val title: String?, private val subtitle: String?) :
        BaseBottomDialog(activity, R.layout.view_menu_dialog) {

    /**
     * Repeated setItems calls keep appending, so passing the same list twice shows each row twice.
     */
    private val items = ArrayList<Item>()
    /**
     * Built on first access in setupContent, with no locking.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) { Adapter() }
    private var onDismiss: (() -> Unit)? = null

    fun setItems(newItems: List<Item>): MenuBottomDialog {
        this.items.addAll(newItems)
        return this
    }

    fun onDismiss(callback: () -> Unit): MenuBottomDialog {
        onDismiss = callback
        return this
    }

    override fun onDismiss() {
        if (dismissResultChanged()) onDismiss?.let { it() }
    }

    override fun setupContent(frame: View) {
        if (title != null) {
            frame.findViewById<TextView>(R.id.dialog_title).text = title
            frame.findViewById<TextView>(R.id.dialog_title).show()
        }
        if (subtitle != null) {
            frame.findViewById<TextView>(R.id.dialog_subtitle).text = subtitle
            frame.findViewById<TextView>(R.id.dialog_subtitle).show()
        }
        frame.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(frame.context, LinearLayoutManager.VERTICAL, false)
        frame.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    /**
     * An iconResId of 0 shows no icon, and a null callback still dismisses the dialog, with result
     * 0.
     */
    class Item(@DrawableRes val iconResId: Int, @StringRes val titleResId: Int, val callback: (() -> Unit)?) {
        var isDestructive = false
            private set

        fun destructive(): Item {
            isDestructive = true
            return this
        }
    }

    private inner class Adapter : RecyclerView.Adapter<InnerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder {
            return InnerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_menu_dialog_item, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    inner class InnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        var callback: (() -> Unit)? = null

        init {
            // runs the item's callback first, then dismisses with whether an action was taken
            view.onClick { dismiss(callback?.let { it(); 1 } ?: 0) }
        }

        fun bind(item: Item) {
            title.setText(item.titleResId)
            title.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0)
            callback = item.callback
            // Resource id 0 draws no compound icon, so the text is fully centered; with an icon
            // the text is only centered vertically.
            title.gravity = if (item.iconResId!=0) Gravity.CENTER_VERTICAL else Gravity.CENTER
            // Cleared for non-destructive items because holders are reused, so a tint from an
            // earlier destructive row would otherwise stay.
            itemView.foreground = if (item.isDestructive) ColorDrawable(itemView.context.getColor(R.color.bg_bottom_dialog_destructive_tint)) else null
        }
    }
}
