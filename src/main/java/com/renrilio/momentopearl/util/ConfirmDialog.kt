/*
 * Collects a title, subtitle, answer buttons and a dismiss callback through chained setters that
 * each return this. show then maps each button to a MenuBottomDialog item, in the order the
 * buttons were added, and opens that dialog.
 */
package com.renrilio.momentopearl.util

import com.renrilio.momentopearl.ui.base.BaseActivity

class ConfirmDialog(val activity: BaseActivity) {
    private val buttons = ArrayList<AnswerButton>()
    /**
     * Defaults to an empty string, so a dialog shown without a title() call gets an empty title.
     */
    private var dialogTitle: String = ""
    private var dialogSubtitle: String? = null
    private var onDismiss: (() -> Unit)? = null

    fun title(title: String): ConfirmDialog {
        dialogTitle = title
        return this
    }

    fun title(titleResId: Int): ConfirmDialog {
        dialogTitle = activity.getString(titleResId)
        return this
    }

    fun subtitle(subtitle: String): ConfirmDialog {
        dialogSubtitle = subtitle
        return this
    }

    fun subtitle(subtitleResId: Int): ConfirmDialog {
        dialogSubtitle = activity.getString(subtitleResId)
        return this
    }

    fun button(button: AnswerButton): ConfirmDialog {
        buttons.add(button)
        return this
    }

    fun onDismiss(callback: () -> Unit): ConfirmDialog {
        onDismiss = callback
        return this
    }

    fun show() {
        val items = buttons.map {
            // Each item gets 0 as its first argument and the button's own callback. Buttons marked
            // destructive are flagged on their item.
            MenuBottomDialog.Item(0, it.titleResId, it.callback)
                .apply { if (it.destructive) destructive() }
        }

        object : MenuBottomDialog(activity, dialogTitle, dialogSubtitle ) {
            // Closing the dialog without choosing an answer runs the onDismiss callback
            override fun onDismiss() {
                // The parent handler runs first, and then dismissResultChanged is checked; the
                // callback fires only when it returns false.
                super.onDismiss()
                if (!dismissResultChanged()) this@ConfirmDialog.onDismiss?.invoke()
            }
        }
            .setItems(items)
            .show()
    }
}
