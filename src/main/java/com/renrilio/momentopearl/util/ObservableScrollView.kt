/*
 * Scroll view that reports each scroll change to a Listener, flagging whether a finger drag is
 * under way, and reports when scrolling comes to rest. Lifting or cancelling a touch samples
 * scrollY and schedules a check every 100 ms, and onScrollStop fires once two samples in a row
 * match.
 */
package com.renrilio.momentopearl.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ObservableScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ScrollView(context, attrs, defStyle) {

    var listener: Listener? = null
    private var scrolling = false
    private val scrollEndDetector: Runnable by lazy(LazyThreadSafetyMode.NONE) {
        Runnable {
            // A new drag sets scrolling and ends this polling chain, and the next lift starts a
            // fresh one.
            if (!scrolling) {
                // During a fling, samples of 300 then 420 reschedule the check, while 420 then 420
                // report the stop.
                if (prevScroll == scrollY) listener?.onScrollStop()
                else {
                    prevScroll = scrollY
                    Util.runUiLater(SCROLL_END_DETECT_INTERVAL, scrollEndDetector)
                }
            }
        }
    }
    private var prevScroll = 0

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        listener?.onScroll(l, t, scrolling)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean =
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                scrolling = true
                super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                scrolling = false
                if (listener != null) {
                    prevScroll = scrollY
                    Util.runUiLater(SCROLL_END_DETECT_INTERVAL, scrollEndDetector)
                }
                super.onTouchEvent(ev)
            }
            else -> super.onTouchEvent(ev)
        }

    open class Listener {
        open fun onScroll(x: Int, y: Int, fingerDown: Boolean) {}
        open fun onScrollStop() {}
    }
    companion object {
        private const val SCROLL_END_DETECT_INTERVAL = 100L
    }
}
