/*
 * Account screen that shows either the signed-in user's name with a sign-out button or a sign-in
 * prompt, chosen by a flag passed at launch. Callers open it through start, which hands the flag
 * and a result callback to the activity's sarManager. Sign-out goes through a confirmation dialog
 * first, while sign-in finishes at once, and both paths end in finishOk.
 */
package com.renrilio.momentopearl.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.CancelAnswerButton
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.YesAnswerButton
import com.renrilio.momentopearl.util.onClick

class AccountActivity : BaseActivity() {
    companion object {
        /**
         * Extra key shared by start and onCreate; changing only one side makes the flag read as
         * false.
         */
        private const val ARG_AUTHORIZED = "authorized"

        fun start(activity: BaseActivity, authorized: Boolean, callback: (Int, Intent?) -> Unit): Boolean =
            activity.sarManager.start(
                AccountActivity::class.java,
                mapOf(ARG_AUTHORIZED to authorized),
                callback
            )
    }

    override val mContentResId = R.layout.activity_account

    /**
     * Single exit used by both the sign-in and the sign-out branch.
     */
    private fun doFinish() {
        finishOk()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to false, so the screen falls back to the sign-in layout.
        val authorized = intent.getBooleanExtra(ARG_AUTHORIZED, false)

        if (authorized) {
            val name = Config.displayName
            val hint = findViewById<TextView>(R.id.account_state)
            hint.text = getString(R.string.account_info_hint, name)
            val proceed = findViewById<Button>(R.id.proceed_button)
            proceed.setText(R.string.account_signout)
        } else {
            val hint = findViewById<TextView>(R.id.account_state)
            hint.setText(R.string.account_signin_hint)
            val proceed = findViewById<Button>(R.id.proceed_button)
            proceed.setText(R.string.account_signin)
        }

        val proceed = findViewById<Button>(R.id.proceed_button)
        // The flag captured in onCreate decides the action; it is not read again on click.
        proceed.onClick {
            if (authorized) {
                ConfirmDialog(this)
                    .title(R.string.signout_confirm_dialog_title)
                    .subtitle(R.string.signout_confirm_dialog_subtitle)
                    .button(YesAnswerButton(true, this::doFinish))
                    .button(CancelAnswerButton())
                    .show()
            } else
                doFinish()
        }
    }
}
