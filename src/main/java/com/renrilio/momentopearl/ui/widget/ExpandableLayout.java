/*
 * Animates a frame open and shut by scaling its measured height. setExpanded either sets the end
 * value at once or runs a ValueAnimator toward it. Every step goes through setExpansion, which
 * stores value and state, shows or hides the frame, asks for layout and informs the listener;
 * onMeasure then applies the stored value.
 */
package com.renrilio.momentopearl.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame whose height is its content's height times the expansion, from 0 (collapsed) to 1
 * (expanded); it starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {
	public static final int COLLAPSED = 0;
	public static final int COLLAPSING = 1;
	public static final int EXPANDING = 2;
	public static final int EXPANDED = 3;

	private static final long DURATION = 300;

	public interface OnExpansionUpdateListener {
		void onExpansionUpdate(float expansionFraction, int state);
	}

	private float mExpansion;
	private int mState = COLLAPSED;
	private ValueAnimator mAnimator;
	private OnExpansionUpdateListener mListener;

	public ExpandableLayout(Context context) {
		this(context, null);
	}

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured at full size first; content 200 px tall at expansion 0.25 reports
		// 50.
		setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mExpansion));
	}

	public float getExpansion() {
		return mExpansion;
	}

	public OnExpansionUpdateListener getListener() {
		return mListener;
	}

	public void setListener(OnExpansionUpdateListener listener) {
		mListener = listener;
	}

	public boolean isExpanded() {
		// Counting EXPANDING as expanded makes toggle during an opening animation close the frame.
		return mState == EXPANDING || mState == EXPANDED;
	}

	public void toggle() {
		setExpanded(!isExpanded(), true);
	}

	public void setExpanded(boolean expanded, boolean animate) {
		if (mAnimator != null) {
			// Only an update listener is attached, so cancelling leaves the value where it
			// stopped; the next animation starts from there and still lasts the full DURATION.
			mAnimator.cancel();
			mAnimator = null;
		}
		float target = expanded ? 1f : 0f;
		if (!animate || target == mExpansion) {
			setExpansion(target, expanded ? EXPANDED : COLLAPSED);
			return;
		}
		mState = expanded ? EXPANDING : COLLAPSING;
		mAnimator = ValueAnimator.ofFloat(mExpansion, target);
		mAnimator.setDuration(DURATION);
		mAnimator.addUpdateListener(animation -> {
			float value = (float) animation.getAnimatedValue();
			setExpansion(value, value == target ? (expanded ? EXPANDED : COLLAPSED) : mState);
		});
		mAnimator.start();
	}

	private void setExpansion(float expansion, int state) {
		mExpansion = expansion;
		mState = state;
		// Gone at zero so a collapsed frame takes no space.
		setVisibility(expansion == 0f ? GONE : VISIBLE);
		requestLayout();
		if (mListener != null) {
			mListener.onExpansionUpdate(expansion, state);
		}
	}
}
