/*
 * Shows a list of records from the launching intent as swipeable pages, one PlaybackFragment per
 * record, and tells each page when it is shown or hidden. In onCreate the records are read, the
 * adapter is given the pager through on before it is attached, the start page is set, and page
 * changes then update the title and move the selected/deselected calls. The companion's start
 * opens this screen with the list and a start index, or opens BibleActivity instead when the
 * chosen record is of the bible type.
 */
package com.renrilio.momentopearl.ui.playback

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.bible.BibleActivity
import java.io.Serializable
import java.lang.ref.WeakReference

class PlaybackActivity : BaseActivity() {
    override val mContentResId: Int = R.layout.activity_playback
    /**
     * Filled once in onCreate before the adapter is attached, since getCount and getItem read it.
     */
    private val mRecords = ArrayList<GemRecord>()

    private val mAdapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
        private lateinit var mViewPager : ViewPager
        override fun getCount(): Int {
            return mRecords.size
        }

        override fun getItem(position: Int): Fragment {
            val args = Bundle(1)
            // Each page gets its record as the "record" argument, so a recreated fragment can read
            // it again.
            args.putSerializable("record", mRecords[position])
            val fragment = PlaybackFragment()
            fragment.arguments = args

            // 保持一下，为了在OnPageChangeListener中通知Page被显示/隐藏用
            mLastFragments.put(position, WeakReference(fragment))

            // The first shown page gets no onPageSelected call, so it is marked selected here and
            // remembered so the next swipe deselects it.
            if (position == mViewPager.currentItem) {
                fragment.onSelected()
                mPrevPage = position
            }
            return fragment
        }

        // Pages restored from saved state (e.g. after a rotation) skip getItem, so they are kept
        // here, and the shown one is marked selected.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as PlaybackFragment
            // The identity check skips fragments getItem already stored, so no page is selected
            // twice.
            if (mLastFragments[position]?.get() !== fragment) {
                mLastFragments.put(position, WeakReference(fragment))
                if (position == mViewPager.currentItem) {
                    fragment.onSelected()
                    mPrevPage = position
                }
            }
            return fragment
        }

        // Must run before the adapter is attached, because getItem and instantiateItem read
        // mViewPager.
        fun on(viewPager: ViewPager) = apply {
            mViewPager = viewPager
        }

        // -1 means no page has been selected yet.
        private var mPrevPage = -1
        // Weak references let the pager drop off-screen fragments, and a cleared entry just skips
        // its call.
        private val mLastFragments = SparseArray<WeakReference<PlaybackFragment>>()
        // Swiping from page 2 to 3 deselects page 2, selects page 3 and stores 3 as the previous
        // page.
        fun selectFragment(position: Int) {
            if (mPrevPage != -1) {
                mLastFragments[mPrevPage]?.get()?.onDeselected()
            }
            mLastFragments[position]?.get()?.onSelected()
            mPrevPage = position
        }
    }

    private fun updateTitle() {
        // Index is shown from one, so item 0 of 3 records passes 1 and 3 to the multiple-page
        // title.
        val position = findViewById<ViewPager>(R.id.view_pager).currentItem + 1
        val title = if (mRecords.size > 1) {
            getString(R.string.playback_title_multiple, position, mRecords.size)
        } else {
            getString(R.string.playback_title_single)
        }
        setTitle(title)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        volumeControlStream = AudioManager.STREAM_MUSIC
        // 不要随意锁屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 读数据
        val records = intent.getSerializableExtra(ARG_RECORDS) as? Array<GemRecord>
        if (records.isNullOrEmpty()) {
            Toast.makeText(App.app(), R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
            // 因为没能读到数据，于是我们直接关掉当前页面
            finish()
            return
        }
        mRecords.addAll(records)
        // Without the extra the first record is shown.
        val current = intent.getIntExtra(ARG_CURRENT, 0)

        // setuo viewpager
        findViewById<ViewPager>(R.id.view_pager).adapter = mAdapter.on(findViewById(R.id.view_pager))
        findViewById<ViewPager>(R.id.view_pager).currentItem = current
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTitle()
                mAdapter.selectFragment(position)
            }
        })

        // update title for the first time
        updateTitle()

        // show swipe hint just once
        if (!sSwipeHintSeen && mRecords.size > 1) {
            Toast.makeText(this, R.string.playback_swipe_hint, Toast.LENGTH_SHORT).show()
            sSwipeHintSeen = true
        }
    }

    companion object {
        // 提示滑动说明也只需要提示一次
        private var sSwipeHintSeen = false
        private const val ARG_RECORDS = "records"
        private const val ARG_CURRENT = "current"
        fun start(activity: BaseActivity, records: List<GemRecord>, current: Int = 0, finishIfBibleStarted: Boolean = true) {
            // An index out of range, such as 5 for two records, gives null and only shows a
            // failure toast.
            val record = records.getOrNull(current)
            if (record == null) {
                Toast.makeText(activity, R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
                return
            }
            // Only the record at current is checked, and BibleActivity gets no list.
            if (record.type == RecordType.BIBLE) {
                activity.startActivity(Intent(activity, BibleActivity::class.java))
                if (finishIfBibleStarted) {
                    activity.finish()
                }
                return
            }
            // onCreate reads this array back with the same keys.
            activity.startActivity(Intent(activity, PlaybackActivity::class.java)
                    .putExtra(ARG_RECORDS, records.toTypedArray() as Serializable)
                    .putExtra(ARG_CURRENT, current))
        }
    }
}
