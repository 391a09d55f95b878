/*
 * Loads the Bible root in a coroutine, then builds two tabs from the root's first two children and
 * lists the selected tab's own children in a vertical RecyclerView. Selecting a tab refills the
 * adapter, and a tapped item is passed on to the owner. The adapter is attached in onViewCreated
 * and detached in onDestroyView.
 */
package com.renrilio.momentopearl.ui.bible.navigator

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.bible.BaseBibleFragment
import com.renrilio.momentopearl.util.activity
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_bible_navigator.*
import kotlinx.coroutines.launch

class BibleNavigatorFragment : BaseBibleFragment<BibleNavigatorFragmentOwner>() {
    override val mContentViewId = R.layout.fragment_bible_navigator
    override val mTitleResId = R.string.bible_menu_bible
    private val mAdapter = object : BibleNavigatorAdapter() {
        override fun onItemSelected(entry: BibleEntry) {
            mOwner?.onNavigatorEntrySelected(entry)
        }
    }
    /**
     * Set only inside the coroutine in onViewCreated, so getFolder throws if it is called before
     * the root has loaded.
     */
    private lateinit var mRootData: BibleEntry

    /**
     * Requires a non-null children list; if the root has fewer than two children, the second tab's
     * lookup throws.
     */
    private fun getFolder(tabIndex: Int): BibleEntry = mRootData.children?.get(tabIndex)!!

    internal fun setFolderForTab(tabIndex: Int) {
        // Tab 0 maps to depth 1 and tab 1 to depth 2, and any other position throws, so a third
        // tab needs its own case here.
        val depth = when (tabIndex) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException("Wrong tab index ($tabIndex)")
        }
        mAdapter.setItems(getFolder(tabIndex).children!!, depth)
        // Starts each newly shown folder at its top instead of the previous tab's scroll offset.
        items.scrollToPosition(0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.activity?.launch {
            mRootData = BibleManager.ensureRootLoadedFor(BibleAudioEntry.ContentType.THE_BIBLE)
            // The fragment may have been left (Back) while the root was loading.
            if (this@BibleNavigatorFragment.view == null) return@launch
            tabs.addTab(tabs.newTab().setText(getFolder(0).title))
            tabs.addTab(tabs.newTab().setText(getFolder(1).title))
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Only a change of tab refills the list, so tapping the current tab keeps its
                // items and scroll position.
                override fun onTabSelected(tab: TabLayout.Tab) { setFolderForTab(tab.position) }
                override fun onTabUnselected(tab: TabLayout.Tab) { }
                override fun onTabReselected(tab: TabLayout.Tab) { }
            })
            items.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
            items.adapter = mAdapter.attach()
            // The listener is added after the tabs, so the first tab's automatic selection never
            // reaches it, and tab 0 is loaded here by hand.
            setFolderForTab(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs even when the view is left before the coroutine reached attach.
        mAdapter.detach()
    }
}
