/*
 * Shows a bottom sheet inside the activity window by adding a dimmed overlay to the decor view and
 * inflating the subclass layout into a scroll frame. presentInternal puts blank room above the
 * content, slides it up and installs a scroll listener. That listener reports the visible part
 * and, when allowed, dismisses once the sheet is dragged far enough down. The first report
 * registers a back-press interceptor and sizes an optional bottom container, which triggers a
 * repeated present() without the entry animation. show() resets the shared flags so an instance
 * can be shown again after dismiss().
 */
package com.renrilio.momentopearl.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.LayoutRes
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BackPressInterceptor
import com.renrilio.momentopearl.ui.base.BaseActivity

abstract class BaseBottomDialog(protected val activity: BaseActivity,
    @LayoutRes private val contentLayoutResId: Int)
{
    /**
     * True from show() until dismiss(); present, the deferred layout pass and the scroll listener
     * check it before acting.
     */
    val isShowing get() = _isShowing
    private var _isShowing = false

    /**
     * Assigned on each show(); being lateinit, reading it before the first show() throws.
     */
    protected lateinit var scrollFrame: ObservableScrollView
        private set
    private lateinit var outerFrame: ViewGroup
    private lateinit var dimArea: View
    private lateinit var clickArea: View
    private lateinit var contentFrame: View

    private val topMargin = activity.dimen(R.dimen.bottom_dialog_top_margin)
    /**
     * Top margin of the content inside the scroll frame, the blank space scrolled past before the
     * content begins; both visibility and dismiss math rely on it.
     */
    internal var roomHeight = 0

    protected open val dismissableByClickOutside = true
    protected open val dismissableByScrollDown = true
    protected open val dismissBottomThresholdResId = R.dimen.bottom_dialog_scroll_to_close_bottom_threshold

    /**
     * Separates the first pass after show(), which hides and slides the content in, from later
     * re-layout passes.
     */
    private var presented = false

    protected open val fullScreen = false
    protected open val bottomContainer: View? = null    // stretched to fill the remaining height

    protected open fun setupContent(frame: View) {}
    protected open fun onDismiss() {}

    // Visible height of the content, never negative.
    protected open fun onVisiblePartChanged(partVisible: Int) {}

    /**
     * Set before onDismiss() runs so subclasses can test dismissResultChanged there.
     */
    private var dismissResult = 0
    protected fun dismissResultChanged() = dismissResult != 0

    protected open fun onFirstVisibilityDispatch() {
        bottomContainer?.let {
            val parent = it.parent as View
            // Fills the parent down to its bottom margin, e.g. parent 900, top 300, margins 0 and
            // 20 give 580.
            getMarginParams(it).height = parent.height - it.top - getMarginParams(parent).bottomMargin - getMarginParams(it).bottomMargin
            it.requestLayout()
            // Runs a repeated pass so roomHeight is recomputed with the enlarged content.
            present()
        }
    }

    private var firstPartVisibilityDispatch = true

    /**
     * Reports the visible height of the content.
     * On the first call the back-press interceptor is registered and
     * onFirstVisibilityDispatch is run.
     */
    internal fun dispatchVisiblePartChanged() {
        // hidden is the gap from frame top to content top, e.g. roomHeight 1080, scrollY 1000 and
        // a 1000 frame give hidden 80, visible 920.
        val hidden = roomHeight - scrollFrame.scrollY
        val visible = scrollFrame.height - hidden
        if (firstPartVisibilityDispatch) {
            firstPartVisibilityDispatch = false
            // Registered once per show here; dismiss() removes it.
            activity.addBackPressInterceptor(backPressInterceptor)
            onFirstVisibilityDispatch()
        }
        onVisiblePartChanged(visible.coerceAtLeast(0))
    }

    private val backPressInterceptor = object : BackPressInterceptor {
        // Back press dismisses and hands dismiss()'s Boolean back to the activity.
        override fun intercept(interceptor: BackPressInterceptor) = dismiss()
    }

    private fun setFullscreen() {
        Util.runUiLater {
            // Content already taller than the frame below topMargin is left unchanged.
            if (topMargin + contentFrame.height > scrollFrame.height) {
                return@runUiLater
            }
            if (!presented) {
                contentFrame.invisible()
            }
            val m = getMarginParams(contentFrame)
            // E.g. frame 1000 and topMargin 80 give 920.
            m.height = scrollFrame.height - topMargin
            contentFrame.layoutParams = m
        }
    }

    protected fun present() {
        if (!_isShowing) {
            return
        }
        val repeated = presented
        presented = true

        // Drops the height fixed by the last setFullscreen so the content is measured again before
        // being stretched.
        if (repeated && fullScreen) {
            val p = getMarginParams(contentFrame)
            p.height = ViewGroup.LayoutParams.MATCH_PARENT
            contentFrame.layoutParams = p
            setFullscreen()
        }

        presentInternal(repeated)
    }

    private fun presentInternal(repeated: Boolean) {
        /**
         * Set content top margin to the room height.
         */
        Util.runUiLater {
            if (!isShowing) {
                return@runUiLater
            }

            if (!repeated) {
                contentFrame.invisible()
            }
            // With scroll dismissal the content starts off-screen, e.g. 1000 + 80 = 1080;
            // otherwise it sits flush with the frame bottom, e.g. 1000 - 600 = 400, but never
            // above topMargin.
            roomHeight = if (dismissableByScrollDown) scrollFrame.height + topMargin else
                (scrollFrame.height - contentFrame.height).coerceAtLeast(topMargin)
            val m = getMarginParams(contentFrame)
            m.topMargin = roomHeight
            contentFrame.layoutParams = m
            /**
             * Runs after the new margin has been laid out:
             * scrolls the content into view and installs the scroll listener.
             */
            Util.runUiLater {
                if (!repeated) {
                    contentFrame.show()
                }
                if (dismissableByScrollDown) {
                    // Aims to bring the content top to topMargin below the frame top.
                    scrollFrame.scrollTo(0, scrollFrame.height)
                }
                if (!repeated) {
                    scrollFrame.translationY = scrollFrame.height.toFloat()
                    scrollFrame.animate().translationY(0f)
                }    // slide in from the bottom

                // Replaces the listener of any earlier pass, so repeated presents do not stack
                // listeners.
                scrollFrame.listener = (object : ObservableScrollView.Listener() {

                    val topThreshold = activity.dimen(R.dimen.bottom_dialog_scroll_to_close_top_threshold)
                    val dismissThreshold = activity.dimen(dismissBottomThresholdResId)

                    override fun onScroll(x: Int, y: Int, fingerDown: Boolean) {
                        if (!_isShowing) {
                            return
                        }
                        dispatchVisiblePartChanged()

                        // Scrolls without a finger down also run the dismiss check.
                        if (!fingerDown) {
                            onScrollStop()
                        }
                    }

                    override fun onScrollStop() {
                        if (!dismissableByScrollDown) {
                            return
                        }
                        val hidden = roomHeight - scrollFrame.scrollY
                        // shown is how far the content bottom overhangs the frame bottom, e.g.
                        // hidden 400, content 800, frame 1000 give 200.
                        val shown = contentFrame.height + hidden - scrollFrame.height
                        if (hidden > topThreshold && shown > dismissThreshold) {
                            dismiss()
                        }

                    }
                })
                dispatchVisiblePartChanged()
            }
        }
    }

    fun show() {
        // Returns silently; isShowing stays false.
        if (activity.isFinishing) {
            return
        }
        if (_isShowing) {
            throw IllegalStateException("BottomDialog is already showing")
        }
        _isShowing = true
        // A dialog shown again after dismiss() hides, slides in and registers its interceptor anew.
        presented = false
        firstPartVisibilityDispatch = true
        val decorView = activity.window.decorView as ViewGroup
        val inflater = LayoutInflater.from(activity)
        outerFrame = inflater.inflate(R.layout.view_bottom_dialog, decorView, false) as ViewGroup
        outerFrame.tag = this
        decorView.addView(outerFrame)
        // May be absent, giving a zero bottom margin.
        val navigationBar = decorView.findViewById<View>(android.R.id.navigationBarBackground)
        scrollFrame = outerFrame.findViewById(R.id.scrollFrame)
        clickArea = scrollFrame.findViewById(R.id.clickArea)
        val contentStub = scrollFrame.findViewById<ViewStub>(R.id.contentStub)
        dimArea = outerFrame.findViewById(R.id.dimBackground)
        contentStub.layoutResource = contentLayoutResId
        contentFrame = contentStub.inflate().apply {
            invisible()
            // Android marks a view clickable even for a null listener, so taps on the content
            // never reach clickArea.
            setOnClickListener(null)
        }
        clickArea.onClick {
            if (dismissableByClickOutside) {
                dismiss()
            }
        }
        dimArea.setBackgroundColor(activity.getColor(R.color.bg_dim))
        dimArea.alpha = 0f
        dimArea.animate().alpha(1f)
        setupContent(contentFrame)
        // keep the dialog above the navigation bar
        val m = getMarginParams(outerFrame)
        m.bottomMargin = navigationBar?.height ?: 0
        outerFrame.layoutParams = m
        Util.runUiLater {
            // setFullscreen is queued before present so the stretch is requested ahead of the
            // room-height pass.
            if (fullScreen) {
                setFullscreen()
            }
            present()
        }
    }

    fun dismiss(result: Int = 0): Boolean {
        if (!_isShowing) {
            return false
        }
        dismissResult = result
        // Cleared before onDismiss and the animations so the listener and pending layout callbacks
        // stop acting.
        _isShowing = false
        onDismiss()
        dimArea.clearAnimation()
        dimArea.animate().alpha(0f)
        scrollFrame.animate().translationY(scrollFrame.height.toFloat())
        // remove the frame once the slide-out animation is done
        val frame = outerFrame
        Util.runUiLater(500L) {
            (frame.parent as? ViewGroup)?.removeView(frame)
        }
        // Pairs with the registration in the first visibility dispatch.
        activity.removeBackPressInterceptor(backPressInterceptor)
        return true
    }

    fun close() {
        dismiss()
    }
}
