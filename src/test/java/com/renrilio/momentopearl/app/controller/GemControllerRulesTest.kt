/*
 * Checks how BaseController reports the envelope an asyncOperation returns, using a minimal
 * controller attached to a real MainActivity. Success adds no dialog, an error shows the backend's
 * status text, and a null result shows the generic failure. The controller's progress counter
 * checks that every showProgress is matched by a hideProgress. A second test checks that a gem
 * list that cannot load closes only once its failure dialog is answered.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Intent
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.gemlist.GemListActivity
import com.renrilio.momentopearl.ui.gemlist.answer
import com.renrilio.momentopearl.ui.gemlist.dialogText
import com.renrilio.momentopearl.ui.gemlist.idle
import com.renrilio.momentopearl.ui.gemlist.launch
import com.renrilio.momentopearl.ui.gemlist.views
import com.renrilio.momentopearl.ui.gemlist.waitFor
import com.renrilio.momentopearl.util.helper.AuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GemControllerRulesTest {
    /**
     * Counts progress calls instead of showing anything; run hands asyncOperation a fixed
     * envelope.
     */
    private class Controller : BaseController<BaseController.IView>() {
        var progress = 0
        override fun showProgress() { progress++ }
        override fun hideProgress() { progress-- }
        fun run(result: ResponseEnvelope<*>?) = asyncOperation { result }
    }

    /**
     * Parses through Gson with a TypeToken, so the generic envelope is built just as it would be
     * from a backend reply.
     */
    private fun envelope(json: String): ResponseEnvelope<Any> = Gson().fromJson(json, object : TypeToken<ResponseEnvelope<Any>>() {}.type)

    @Test
    fun asyncOperationShowsTheBackendMessageOrTheGenericFailure() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val controller = Controller()
        controller.attach(object : BaseController.IView { override val activity: BaseActivity get() = main })
        // Texts of every dialog title view now on the main screen; comparing them before and after
        // shows that a success adds no dialog.
        val failures = { main.views().filter { it.id == R.id.dialog_title }.map { (it as TextView).text.toString() } }
        val before = failures()

        controller.run(envelope("""{"status":"success","status_name":"OK"}"""))
        idle()
        assertEquals(before, failures())
        controller.run(envelope("""{"status":"error","status_name":"Unknown gem g"}"""))
        idle()
        assertEquals("Unknown gem g", main.dialogText())
        // A null result gets the generic failure text rather than a backend message.
        controller.run(null)
        idle()
        assertEquals(main.getString(R.string.failure_dialog_message), main.dialogText())
        // Zero after three runs means each showProgress was matched by a hideProgress, whatever
        // the outcome.
        assertEquals(0, controller.progress)
    }

    @Test
    fun aGemListThatCannotLoadClosesWithItsFailure() {
        // Signed out, the gem list cannot load, so it shows a failure and waits; the screen closes
        // only once the dialog is answered.
        AuthHelper.logout { }
        idle()
        val list = launch<GemListActivity>(Intent(RuntimeEnvironment.getApplication(), GemListActivity::class.java))
        waitFor { list.dialogText() != null }
        assertFalse(list.isFinishing)
        list.answer(android.R.string.ok)
        assertTrue(list.isFinishing)
    }
}
