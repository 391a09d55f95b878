/*
 * Defines an image button that takes its image from a styled attribute. It installs a touch
 * delegate that consumes down events outside a diamond inscribed in the view, so presses starting
 * outside that shape skip the view's own touch handling.
 */
package com.renrilio.momentopearl.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TouchDelegate

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView

import com.renrilio.momentopearl.R

import kotlin.math.abs

/**
 * An image view whose touchable area is shaped like a diamond.
 */
class DiamondImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    /**
     * The `TouchDelegate` implementation used by this button.
     * Consumes down events that fall outside the diamond.
     */
    private val mTouchDelegate = object : TouchDelegate(Rect(), this) {
        override fun onTouchEvent(event: MotionEvent): Boolean {
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Half the width is both the centre coordinate and the diamond's radius, which
                    // assumes a square view: with width 100, a touch at (90, 90) gives 80 > 50 and
                    // is consumed, while (50, 20) gives 30 and passes through.
                    val halfWidth = width / 2
                    val manhattanDistance =
                        abs(event.x - halfWidth) + abs(event.y - halfWidth)
                    manhattanDistance > halfWidth
                }
                else -> false
            }
        }
    }

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.DiamondImageButton)
            try {
                val drawableRes = a.getResourceId(R.styleable.DiamondImageButton_diamondImage, 0)
                // An absent attribute yields 0, which leaves the current image unchanged.
                if (drawableRes != 0) {
                    AppCompatResources.getDrawable(context, drawableRes)?.let { drawable ->
                        setImageDrawable(drawable)
                    }
                }

            } finally {
                // The typed array is recycled even if loading the drawable throws.
                a.recycle()
            }
        }
        // Without this assignment the view never consults the diamond check.
        touchDelegate = mTouchDelegate
    }
}
