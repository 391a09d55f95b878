// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/activity_login.xml: the ones the code uses.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renrilio.momentopearl.R

/**
 * Every getter searches the activity's content afresh on each read, with no caching.
 */
val Activity.input_login: EditText get() = findViewById(R.id.input_login)
val Activity.input_password: EditText get() = findViewById(R.id.input_password)
val Activity.password_eye: ImageView get() = findViewById(R.id.password_eye)
/**
 * continue_button and signup_button are typed Button; a different widget class in the layout makes
 * the read throw ClassCastException.
 */
val Activity.continue_button: Button get() = findViewById(R.id.continue_button)
val Activity.signup_button: Button get() = findViewById(R.id.signup_button)
/**
 * forgot_button is a TextView, not a Button, so the layout may use any TextView subclass for it.
 */
val Activity.forgot_button: TextView get() = findViewById(R.id.forgot_button)
val Activity.suggest_gmail: TextView get() = findViewById(R.id.suggest_gmail)
val Activity.login_fb_button: Button get() = findViewById(R.id.login_fb_button)
val Activity.alt_login_views: LinearLayout get() = findViewById(R.id.alt_login_views)
