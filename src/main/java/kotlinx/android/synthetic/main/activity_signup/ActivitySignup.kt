// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/activity_signup.xml: the ones the code uses.
package kotlinx.android.synthetic.main.activity_signup

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.renrilio.momentopearl.R

/**
 * Same names as the login accessors, with the same ids; the import chooses which package's version
 * a file uses.
 */
val Activity.input_login: EditText get() = findViewById(R.id.input_login)
val Activity.input_login_confirm: EditText get() = findViewById(R.id.input_login_confirm)
val Activity.input_password: EditText get() = findViewById(R.id.input_password)
val Activity.password_eye: ImageView get() = findViewById(R.id.password_eye)
/**
 * Each read repeats findViewById, and a non-Button widget here makes it throw ClassCastException.
 */
val Activity.continue_button: Button get() = findViewById(R.id.continue_button)
