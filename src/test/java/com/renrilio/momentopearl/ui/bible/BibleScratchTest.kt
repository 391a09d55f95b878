package com.renrilio.momentopearl.ui.bible

import android.animation.ValueAnimator
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.widget.ExpandableLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibleScratchTest {
    @Test fun scratch() {
        val a = Robolectric.buildActivity(BibleActivity::class.java).setup().get()
        a.findViewById<View>(R.id.menu_item_bible).performClick()
        waitFor("books") { a.findViewById<RecyclerView>(R.id.items)?.childCount == 3 }
        val tabs = a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs)
        val books = a.findViewById<RecyclerView>(R.id.items)
        val names = { (0 until books.childCount).map { books.getChildAt(it).findViewById<android.widget.TextView>(R.id.bible_group_name).text.toString() } }
        tabs.getTabAt(1)!!.select()
        waitFor("new testament") { names() == listOf("Matthew", "Mark", "John") }
        tabs.getTabAt(0)!!.select()
        waitFor("old testament") { names().first() == "Genesis" }
        println("NAMES ${names()} ${books.childCount}")
        val g = a.findViewById<RecyclerView>(R.id.items).getChildAt(0)
        val e = g.findViewById<ExpandableLayout>(R.id.bible_group_expand_frame)
        e.listener = ExpandableLayout.OnExpansionUpdateListener { f, s -> println("UPDATE $f $s") }
        println("scale ${ValueAnimator.getDurationScale()} expanded=${e.isExpanded}")
        g.findViewById<View>(R.id.bible_group_frame).performClick()
        println("after click expanded=${e.isExpanded} exp=${e.expansion}")
        idleFor(100)
        println("100 exp=${e.expansion}")
        idleFor(500)
        println("600 exp=${e.expansion} NAMES ${names()} same=${g === books.getChildAt(0)} ${books.getChildAt(0).findViewById<ExpandableLayout>(R.id.bible_group_expand_frame).expansion}")
    }
}
