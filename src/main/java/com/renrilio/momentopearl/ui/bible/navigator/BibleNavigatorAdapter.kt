/*
 * Shows Bible entries as expandable group rows, with each group's children drawn as item views
 * inside the group row, not as separate list rows. Each group's open state lives in an
 * EntryWrapper. It can also be kept in an ExpansionStorage chosen by the slot passed to setItems.
 * These storages sit in a companion SparseArray, so all adapter instances share them. attach and
 * detach bracket the shared PlayerObserver, and detach also stores the current open states.
 * Subclasses receive item taps through onItemSelected.
 */
package com.renrilio.momentopearl.ui.bible.navigator

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.player.PlayerObserver
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.bible.BibleItemViewHolder
import com.renrilio.momentopearl.ui.widget.ExpandableLayout
import com.renrilio.momentopearl.ui.widget.RotateDrawable
import com.renrilio.momentopearl.util.ExpansionStorage
import com.renrilio.momentopearl.util.onClick
import kotlinx.android.synthetic.main.view_bible_group.view.*

abstract class BibleNavigatorAdapter: RecyclerView.Adapter<BibleNavigatorAdapter.ViewHolder>() {
	private val mEntries = ArrayList<EntryWrapper>()
	private val mPlayerObserver = PlayerObserver()
	override fun getItemCount(): Int {
		return mEntries.size
	}
	
	override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(mEntries[position])
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.view_bible_group, parent, false)
		return ViewHolder(view)
	}
	
	// Returns null when the slot is EXPANSION_DONT_STORE. Otherwise it creates the storage for a
	// slot on first use and caches it, so a second call for slot 3 returns the same instance.
	private fun getExpansionStorage(): ExpansionStorage? {
		if(mExpansionSlot == EXPANSION_DONT_STORE)
			return null
		var storage = expansionStorages.get(mExpansionSlot)
		if(storage == null) {
			storage = ExpansionStorage()
			expansionStorages.put(mExpansionSlot, storage)
		}
		return storage
	}
	
	// The order matters. Open states are stored under the old slot before the slot changes, then
	// restored into the new wrappers. For example, moving from slot 1 to slot 2 saves slot 1's
	// groups, then reopens whatever slot 2 remembered.
	fun setItems(items: List<BibleEntry>, expansionSlot: Int) {
		getExpansionStorage()?.store(mEntries)
		mExpansionSlot = expansionSlot
		mEntries.clear()
		mEntries.addAll(items.map { EntryWrapper(it) })
		getExpansionStorage()?.restore(mEntries)
		notifyDataSetChanged()
	}
	
	protected abstract fun onItemSelected(entry: BibleEntry)
	
	// Starts at -1, so the first setItems has nothing to store.
	private var mExpansionSlot = EXPANSION_DONT_STORE
	
	fun attach(): BibleNavigatorAdapter {
		mPlayerObserver.attach()
		return this
	}
	
	fun detach() {
		mPlayerObserver.detach()
		// Lets a later setItems with the same slot reopen the same groups.
		getExpansionStorage()?.store(mEntries)
	}
	
	inner class ViewHolder(private val mFrame: View): RecyclerView.ViewHolder(mFrame) {
		lateinit var mFolder: EntryWrapper
		private val mChevronDrawable = RotateDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.vector_group_chevron)!!)
		
		init {
			mFrame.bible_group_chevron.setImageDrawable(mChevronDrawable)
			mFrame.bible_group_frame.onClick {
				// The wrapper is flipped before toggling. Child views are built only when opening;
				// on collapse they stay until the next bind clears them.
				mFolder.expanded = !mFolder.expanded
				mFrame.bible_group_expand_frame.toggle()
				if(mFolder.expanded)
					updateItemViews()
			}
			mFrame.bible_group_expand_frame.listener = object: ExpandableLayout.OnExpansionUpdateListener {
				override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
					updateChevron()
				}
			}
		}
		
		private fun createItemView(): View {
			val view = LayoutInflater.from(itemView.context).inflate(R.layout.view_bible_item, mFrame.bible_group_items_frame, false)
			mFrame.bible_group_items_frame.addView(view)
			return view
		}
		
		fun updateChevron() {
			// Expansion runs from 0 to 1 and maps to 0 to 90 degrees, so a half-open group shows a
			// 45 degree chevron.
			mChevronDrawable.setAngle(mFrame.bible_group_expand_frame.expansion * 90)
		}
		
		private fun updateGroupView() {
			mFrame.bible_group_name.text = mFolder.entry.title
			mFrame.bible_group_expand_frame.setExpanded(mFolder.expanded, false)
			updateChevron()
		}
		
		private fun updateItemView(view: View, entry: BibleEntry) {
			// The holder is cached in the view tag, so reused item views are not wrapped again.
			val holder = (view.tag as? BibleItemViewHolder) ?: BibleItemViewHolder(mFrame, view, mPlayerObserver, ::onItemSelected).also { view.tag = it }
			holder.bind(entry)
		}
		
		fun updateItemViews() {
			val children = mFolder.entry.children
			// Collapsed or childless groups keep no item views.
			if(children.isNullOrEmpty() || !mFolder.expanded) {
				mFrame.bible_group_items_frame.removeAllViews()
				return
			}
			// Reuse existing item views, inflate missing ones and drop the surplus
			for((index, child) in children.withIndex()) {
				val view = if(index >= mFrame.bible_group_items_frame.childCount) createItemView() else mFrame.bible_group_items_frame.getChildAt(index)
				updateItemView(view, child)
			}
			// For example, with 5 existing views and 3 children, the views at index 3 and 4 are
			// removed.
			val extra = mFrame.bible_group_items_frame.childCount - children.size
			if(extra > 0) {
				mFrame.bible_group_items_frame.removeViews(children.size, extra)
			}
		}
		
		fun bind(entry: EntryWrapper) {
			mFolder = entry
			updateGroupView()
			updateItemViews()
		}
	}

	// Companion state outlives any one adapter, so saved open states persist across screens.
	private companion object {
		const val EXPANSION_DONT_STORE = -1
		val expansionStorages = SparseArray<ExpansionStorage>()
	}
	
	// Storage uses entry.id as the key, and expansion reads and writes expanded directly.
	class EntryWrapper(val entry: BibleEntry, var expanded: Boolean = false): ExpansionStorage.Expandable {
		override fun asKey() = entry.id
		override var expansion: Boolean
			get() = expanded
			set(value) {
				expanded = value
			}
	}
}
