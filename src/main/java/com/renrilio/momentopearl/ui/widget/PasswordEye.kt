/*
 * Ties an eye button to a password field. Each click flips the field's input type between the
 * visible-password and password variations, puts the caret back where it was and swaps the button
 * icon to match.
 */
package com.renrilio.momentopearl.ui.widget

import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.util.onClick

/**
 * Password Eye
 */
class PasswordEye(private val mPasswordEdit: EditText, private val mEyeButton: ImageView) {

	init {
		mEyeButton.onClick(this::toggleVisibility)
		// Sets the icon to match the variation the field already has, before any click.
		updatePasswordBox()
	}

	private fun updatePasswordBox(visible: Boolean) {
		val iconRes = when (visible) {
			true -> R.drawable.vector_eye_show
			else -> R.drawable.vector_eye_hide
		}
		mEyeButton.setImageDrawable(AppCompatResources.getDrawable(mEyeButton.context, iconRes))
	}

	private fun toggleVisibility() {
		// Read before the input type changes, so the caret can be put back afterward.
		val selStart = mPasswordEdit.selectionStart
		val updatedVisibility = !isPasswordVisible()

		// Toggle
		mPasswordEdit.inputType = mPasswordEdit.inputType and 0x90.inv() or if (updatedVisibility) {
			InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
		} else {
			InputType.TYPE_TEXT_VARIATION_PASSWORD
		}
		// Restore selection
		mPasswordEdit.setSelection(selStart)

		// Update box
		updatePasswordBox(updatedVisibility)
	}

	/**
	 * True only when the masked bits equal the visible-password variation, so any other type
	 * counts as hidden.
	 */
	private fun isPasswordVisible() = mPasswordEdit.inputType and 0x90 == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

	private fun updatePasswordBox() = updatePasswordBox(isPasswordVisible())
}
