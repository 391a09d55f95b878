/*
 * Shows the title in a TextView with id toolbar_title from the parent layout rather than the
 * toolbar's own title, and applies Util.customFont to it once, on the first setTitle.
 */
package com.renrilio.momentopearl.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.util.Util
import kotlin.LazyThreadSafetyMode

class Toolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : androidx.appcompat.widget.Toolbar(context, attrs) {
	/**
	 * Looked up on first use, so by then the toolbar must sit in a ViewGroup that holds that view.
	 */
	private val mTitle by lazy(LazyThreadSafetyMode.NONE) {
		(parent as ViewGroup).findViewById<TextView>(R.id.toolbar_title)
	}

	private var mTypefaceSet = false

	private fun ensureTypefaceSet() {
		if (mTypefaceSet) {
			return
		}
		// Font
		mTitle.typeface = Util.customFont
		mTypefaceSet = true
	}

	override fun setTitle(title: CharSequence?) {
		ensureTypefaceSet()
		mTitle.text = title
	}
}
