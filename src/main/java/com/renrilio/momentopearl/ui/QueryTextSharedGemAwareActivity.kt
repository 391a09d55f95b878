/*
 * Extends the text query screen with a secondary button that runs the same input checks, then asks
 * SharedGemListController to pick a shared gem. It returns that gem's id as "tag ID" along with
 * the title and text. The controller reaches this activity through mControllerLink, is attached in
 * onCreate and is detached in onDestroy.
 */
package com.renrilio.momentopearl.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.SharedGemListController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick

class QueryTextSharedGemAwareActivity: QueryTextActivity() {
    private val mController = SharedGemListController()
    private val mControllerLink = object: SharedGemListController.IView {
        override val activity: QueryTextSharedGemAwareActivity
            get() = this@QueryTextSharedGemAwareActivity
    }

    companion object {
        fun start(activity: BaseActivity, options: QueryTextActivity.Options, callback: (Int, Intent?) -> Unit) =
            activity.sarManager.start(
                QueryTextSharedGemAwareActivity::class.java, mapOf(QueryTextActivity.ARG_OPTIONS to options), callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mController.attach(mControllerLink)

        findViewById<Button>(R.id.secondary_button).onClick {
            val input = findViewById<EditText>(R.id.input)
            Util.hideKeyboard(input)
            // Invalid input stops here with checkInput's toast; the activity only finishes when
            // the controller calls back with a gem.
            checkInput()?.also { (title, text) ->
                mController.selectSharedGem { gem ->
                    finishOk {
                        it.putExtra("title", title)
                        it.putExtra("text", text)
                        it.putExtra("tag ID", gem.id)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Detached before super.onDestroy, pairing with the attach in onCreate so the controller's
        // link to this activity does not outlive it.
        mController.detach()

        super.onDestroy()
    }
}
