/*
 * Waits for a tag and returns its ID to the caller as the activity result, under the key "tag ID",
 * via finishOk. Builds configured with nfc_emulate_write also show a button that returns a fixed
 * ID instead.
 */
package com.renrilio.momentopearl.ui.nfc

import android.os.Bundle
import android.widget.Button
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show

class NfcWriteActivity : BaseActivity() {
    override val mContentResId: Int = R.layout.activity_nfc_await

    override fun onTagDetected(tagId: String) = finishOk("tag ID", tagId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets builds without NFC hardware simulate a written tag.
        if (resources.getBoolean(R.bool.nfc_emulate_write)) {
            findViewById<Button>(R.id.debug_write).show()
            findViewById<Button>(R.id.debug_write).onClick {
                finishOk("tag ID", "G~iTw~_cxE")
            }
        }
    }
}
