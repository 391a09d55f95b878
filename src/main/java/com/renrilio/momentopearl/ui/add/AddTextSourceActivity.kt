/*
 * Shows a small chooser asking whether text will be typed in or taken from a PDF. It hands the
 * pick back to the caller through the sarManager result callback.
 */
package com.renrilio.momentopearl.ui.add

import android.os.Bundle
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.onClick

class AddTextSourceActivity : BaseActivity() {

    enum class Source {
        TEXT, PDF
    }

    companion object {
        private const val RESULT_SOURCE = "source"

        fun start(activity: BaseActivity, callback: (Source?) -> Unit) {
            // The callback receives null when no data comes back or the extra is not a Source, for
            // example when the user leaves without choosing.
            activity.sarManager.start(AddTextSourceActivity::class.java, null) { _, data ->
                callback(data?.getSerializableExtra(RESULT_SOURCE) as? Source)
            }
        }
    }

    override val mContentResId = R.layout.activity_add_text_source

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each option finishes with the chosen Source stored under RESULT_SOURCE.
        findViewById<TextView>(R.id.input_text).setOnClickListener({ finishOk { it.putExtra(RESULT_SOURCE, Source.TEXT) } }.onClick())
        findViewById<TextView>(R.id.choose_pdf).setOnClickListener({ finishOk { it.putExtra(RESULT_SOURCE, Source.PDF) } }.onClick())
    }
}
