/*
 * Static screen that only supplies its layout to BaseActivity.
 */
package com.renrilio.momentopearl.ui

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity

class AboutActivity : BaseActivity() {
    override val mContentResId = R.layout.activity_about
}
