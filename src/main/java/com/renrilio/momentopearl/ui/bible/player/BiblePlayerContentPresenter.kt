/*
 * Builds and drives the Bible player fragment's item list for one audio content type. Callers get
 * a presenter from the companion factory, call setup with the inflated view, then pass each new
 * current entry to setCurrentEntry. The presenter replies by calling back into the fragment to set
 * info lines, header title, adapter contents and scroll position. The daily variant keeps a
 * browsed month beside the real month and reloads that month's list whenever it changes. The
 * whole-Bible variant shows the current entry's siblings, and the empty variant has no content
 * type and no header.
 */
package com.renrilio.momentopearl.ui.bible.player

import android.view.View
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry.ContentType
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.util.activity
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.visibleIf
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * The private constructor limits subclasses to the nested classes, so every instance comes from
 * createEmpty or of.
 */
abstract class BiblePlayerContentPresenter private constructor(protected val mFragment: BiblePlayerFragment) {

    abstract val hasHeader: Boolean

    abstract val contentType: ContentType

    open fun setup(view: View) {
        // Stub
    }

    open fun setCurrentEntry(entry: BibleEntry?) {
        // Stub
    }

    val isEmpty: Boolean get() = this is Empty

    /**
     * Empty is checked first because reading its contentType throws NotImplementedError; other
     * presenters compare their own type.
     */
    fun isOfType(contentType: ContentType): Boolean {
        return when(this){
            is Empty -> false
            else -> this.contentType == contentType
        }
    }

    private class Empty(fragment: BiblePlayerFragment) :
        BiblePlayerContentPresenter(fragment) {

        override val contentType: Nothing
            get() = throw NotImplementedError()

        override val hasHeader: Boolean = false
    }

    private class Daily(fragment: BiblePlayerFragment) :
        BiblePlayerContentPresenter(fragment) {

        private lateinit var mEntry: BibleEntry
        /**
         * Calendar months are zero-based, so these values range from 0 to 11; mMonth holds -1
         * until an entry or a button sets it.
         */
        private val mCurrentMonth: Int = Calendar.getInstance().get(Calendar.MONTH)
        private var mMonth: Int = -1

        private lateinit var mHeaderPrevButton: View
        private lateinit var mHeaderNextButton: View
        private lateinit var mHeaderReturnButton: View

        override fun setup(view: View) {
            mFragment.setInfoLines(R.string.bible_player_title_daily, R.string.bible_player_narrator_daily, R.string.bible_player_promo_daily)
            mHeaderPrevButton = view.findViewById(R.id.player_items_header_prev)
            mHeaderPrevButton.onClick {
                // Going back stops at January (0) rather than wrapping.
                if (mMonth != 0) {
                    mMonth--
                    onMonthChanged()
                }
            }
            mHeaderNextButton = view.findViewById(R.id.player_items_header_next)
            mHeaderNextButton.onClick {
                // Going forward wraps: for example, 11 becomes 12 and is then reset to 0.
                mMonth++
                if (mMonth > 11) {
                    mMonth = 0
                }
                onMonthChanged()
            }
            mHeaderReturnButton = view.findViewById<View>(R.id.player_items_header_return).apply {
                onClick {
                    mMonth = mCurrentMonth
                    onMonthChanged()
                }
            }
        }

        override val contentType: ContentType
            get() = ContentType.DAILY_BIBLE

        override val hasHeader: Boolean = true

        override fun setCurrentEntry(entry: BibleEntry?) {
            if (entry == null) return

            mEntry = entry
            val oldMonth = mMonth
            // The parent entry's id holds the month number
            mMonth = when (val parentMonth = mEntry.parent?.id?.toIntOrNull()) {
                null -> mCurrentMonth
                else -> parentMonth
            }
            // The list reloads only on an actual change; the first entry usually triggers a load
            // because mMonth starts at -1.
            if (mMonth != oldMonth) {
                onMonthChanged()
            }
        }

        private fun onMonthChanged() {
            if (mMonth == -1) {
                mMonth = mCurrentMonth
            }
            // Loading runs in a coroutine on the activity found through the prev button's view, so
            // nothing loads if that lookup gives null.
            mHeaderPrevButton.activity?.launch {
                val entry = BibleManager.getDailyMonth(mMonth)
                mFragment.setHeaderTitle(entry.title)
                val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                // For other months the predicate holds for every day; in the current month it
                // holds only below today's day, e.g. on day 5 for indexes 0 to 4.
                mFragment.setAdapterEntry(entry) { _: BibleEntry, index: Int -> mMonth != mCurrentMonth || index < currentDay }
                // In the current month the list scrolls to the playing entry; other months start
                // at the top.
                val index = if (mMonth == mCurrentMonth) mEntry.index() else 0
                mFragment.scrollToItem(index)
                mHeaderReturnButton.visibleIf(mMonth != mCurrentMonth)
                mHeaderPrevButton.visibleIf(mMonth > 0)
                // Next shows only before the current month, so browsing forward stops at today's
                // month.
                mHeaderNextButton.visibleIf(mMonth < mCurrentMonth)
            }
        }
    }

    private class Bible(fragment: BiblePlayerFragment) :
        BiblePlayerContentPresenter(fragment) {

        override fun setup(view: View) {
            mFragment.setInfoLines(R.string.bible_player_title_bible, 0, 0)
        }

        override val contentType: ContentType
            get() = ContentType.THE_BIBLE

        override val hasHeader: Boolean = false

        override fun setCurrentEntry(entry: BibleEntry?) {
            // The adapter receives the entry's parent, so the list shows the entry among its
            // siblings; a null entry passes null and skips scrolling.
            mFragment.setAdapterEntry(entry?.parent)
            entry?.let {
                mFragment.scrollToItem(it.index())
            }
        }
    }

    companion object {
        fun createEmpty(fragment: BiblePlayerFragment) : BiblePlayerContentPresenter = Empty(fragment)

        /**
         * The when is exhaustive over ContentType, so each type maps to exactly one presenter.
         */
        fun of(contentType: ContentType, fragment: BiblePlayerFragment): BiblePlayerContentPresenter = when(contentType) {
            ContentType.DAILY_BIBLE -> Daily(fragment)
            ContentType.THE_BIBLE -> Bible(fragment)
        }
    }
}
