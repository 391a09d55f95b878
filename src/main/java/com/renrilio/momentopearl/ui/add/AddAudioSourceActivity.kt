/*
 * Lets the user choose whether a new audio entry comes from a live recording or an existing file.
 * The static start opens this screen through the sarManager, and each button finishes it with that
 * choice in the "source" extra.
 */
package com.renrilio.momentopearl.ui.add

import android.os.Bundle
import android.widget.TextView

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.onClick

class AddAudioSourceActivity : BaseActivity() {

    enum class Source {
        RECORD,
        FILE
    }

    companion object {
        fun start(activity: BaseActivity, callback: (Source?) -> Unit) {
            activity.sarManager.start(
                AddAudioSourceActivity::class.java, null
            ) { _, data ->
                val selection = data?.getSerializableExtra("source") as? Source
                callback(selection)
            }
        }
    }

    override val mContentResId = R.layout.activity_add_recording_source

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.record).onClick {
            finishOk {
                it.putExtra("source", Source.RECORD)
            }
        }
        findViewById<TextView>(R.id.choose_audio).onClick {
            finishOk {
                it.putExtra("source", Source.FILE)
            }
        }
    }
}
