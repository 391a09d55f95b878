// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/activity_forgot_password.xml: the ones the code uses.
package kotlinx.android.synthetic.main.activity_forgot_password

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.renrilio.momentopearl.R

/**
 * Each read repeats findViewById; nothing is cached.
 */
val Activity.input_email: EditText get() = findViewById(R.id.input_email)
val Activity.input_code: EditText get() = findViewById(R.id.input_code)
/**
 * input_password and password_eye also exist in the login and signup packages; all use the same
 * ids, so whichever is imported finds the view.
 */
val Activity.input_password: EditText get() = findViewById(R.id.input_password)
val Activity.password_eye: ImageView get() = findViewById(R.id.password_eye)
/**
 * Typed as LinearLayout, so the layout must use that class here, or the implicit cast throws
 * ClassCastException.
 */
val Activity.send_code_frame: LinearLayout get() = findViewById(R.id.send_code_frame)
val Activity.update_password_frame: LinearLayout get() = findViewById(R.id.update_password_frame)
val Activity.send_code_button: Button get() = findViewById(R.id.send_code_button)
val Activity.update_password_button: Button get() = findViewById(R.id.update_password_button)
