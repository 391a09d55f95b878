/*
 * Asks the user for one piece of text, optionally with a separate title, and hands both back as
 * "text" and "title" result extras. The caller builds Options, start passes them through the
 * intent, and onCreate reads them back to set labels, input type and button text. The primary
 * button, or Done on the keyboard, runs checkInput. Accepted input finishes the activity with an
 * OK result, and subclasses reuse mOptions and checkInput.
 */
package com.renrilio.momentopearl.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show

import java.io.Serializable

open class QueryTextActivity: BaseActivity() {
    /**
     * Serializable because it travels as an intent extra; each setter returns the same object so
     * calls chain, e.g. Options(...).singleline().asUrl().
     */
    open class Options(val titleRes: Int, val hintMessage: String): Serializable {
        var oldText = ""
        var primaryButtonTextRes = R.string.action_continue
        var multiline = true
        var asUrl = false
        var asEmail = false
        /**
         * 0 means no title field, since onCreate only shows the title group when this is non-zero.
         */
        var titleTextRes = 0
        var titleHintRes = 0

        fun oldText(text: String) = apply {
            oldText = text
        }
        fun singleline() = apply {
            multiline = false
        }
        fun asUrl() = apply {
            asUrl = true
        }
        fun asEmail() = apply {
            asEmail = true
        }
        fun titleInput(textRes: Int, hintRes: Int) = apply {
            titleTextRes = textRes
            titleHintRes = hintRes
        }
        fun buttonText(text: Int) = apply {
            primaryButtonTextRes = text
        }
    }

    companion object {
        const val ARG_OPTIONS = "options"

        fun start(activity: BaseActivity, options: Options, callback: (Int, Intent?) -> Unit) =
            activity.sarManager.start(QueryTextActivity::class.java, mapOf(ARG_OPTIONS to options), callback)

        /**
         * These keys must match the putExtra keys used when finishing; both getters return null
         * when data is null.
         */
        fun getResultText(data: Intent?) = data?.getStringExtra("text")
        fun getResultTitle(data: Intent?) = data?.getStringExtra("title")
    }

    override val mContentResId = R.layout.activity_query_text

    protected lateinit var mOptions: Options

    /**
     * Returns (title, text), or null after showing a toast when the text is empty or, in URL mode,
     * not http or https; the title is never checked and may be empty.
     */
    protected fun checkInput(): Pair<String, String>? {
        val title = findViewById<EditText>(R.id.title_input).text.toString()
        val text = findViewById<EditText>(R.id.input).text.toString()
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.default_empty_text, Toast.LENGTH_SHORT).show()
            return null
        }
        val finalText = if (mOptions.asUrl) {
            // In URL mode the returned text is the guessed URL rather than what was typed, so a
            // bare host comes back with a scheme added.
            val url = URLUtil.guessUrl(text)
            if (!(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
                Toast.makeText(this, R.string.record_url_bad_url, Toast.LENGTH_SHORT).show()
                return null
            }
            url
        } else {
            text
        }
        return title to finalText
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires ARG_OPTIONS in the intent, which start always supplies; without it the cast
        // throws.
        mOptions = intent.getSerializableExtra(ARG_OPTIONS) as Options

        setTitle(mOptions.titleRes)

        findViewById<TextView>(R.id.hint_message).text = mOptions.hintMessage

        Util.runUiLater {
            findViewById<EditText>(R.id.input).apply {
                setText(mOptions.oldText)
                selectAll()
            }
        }

        if (mOptions.titleTextRes != 0) {
            findViewById<Group>(R.id.title_frame).show()
            findViewById<TextView>(R.id.title_hint).setText(mOptions.titleTextRes)
            if (mOptions.titleHintRes != 0)
                findViewById<EditText>(R.id.title_input).setHint(mOptions.titleHintRes)
        }

        if (!mOptions.multiline)
            findViewById<EditText>(R.id.input).setSingleLine()

        if (mOptions.asUrl)
            findViewById<EditText>(R.id.input).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

        // If both asUrl and asEmail are set, this assignment runs last, so the email input type
        // wins.
        if (mOptions.asEmail)
            findViewById<EditText>(R.id.input).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        // Done on the keyboard goes through the primary button so both paths share one validation;
        // returning true consumes the action.
        findViewById<EditText>(R.id.input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(R.id.primary_button).performClick()
                true
            }
            else
                false
        }

        findViewById<Button>(R.id.primary_button).run {
            setText(mOptions.primaryButtonTextRes)
            onClick {
                checkInput()?.also { (title, text) ->
                    finishOk {
                        it.putExtra("title", title)
                        it.putExtra("text", text)
                    }
                }
            }
        }
    }
}
