/*
 * Contact screen showing two phone numbers, each inside a formatted hint sentence in which tapping
 * the number starts a call through Util.callTo.
 */
package com.renrilio.momentopearl.ui

import android.os.Bundle
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.linkify

class ContactActivity : BaseActivity() {
    override val mContentResId = R.layout.activity_contact

    /**
     * The phone string is substituted into the hint format before the code searches for it.
     */
    private fun setupPhoneLink(textView: TextView, phoneResId: Int, hintResId: Int) {
        val phone = getString(phoneResId)
        val hint = getString(hintResId, phone)
        textView.text = hint
        // The offset is where the number begins inside the formatted hint; for hint 'Call 555'
        // with phone '555' it is 5.
        textView.linkify(hint.indexOf(phone)) { Util.callTo(this, phone) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupPhoneLink(
            findViewById<TextView>(R.id.phone_usa),
            R.string.contact_phone_usa,
            R.string.contact_phone_usa_hint
        )

        setupPhoneLink(
            findViewById<TextView>(R.id.phone_elsewhere),
            R.string.contact_phone_elsewhere,
            R.string.contact_phone_elsewhere_hint
        )
    }
}
