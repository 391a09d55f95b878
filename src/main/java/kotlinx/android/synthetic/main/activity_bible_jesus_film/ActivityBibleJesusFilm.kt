// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/activity_bible_jesus_film.xml: the ones the code uses.
package kotlinx.android.synthetic.main.activity_bible_jesus_film

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.renrilio.momentopearl.R

/**
 * Each read runs findViewById again on the activity's current content; nothing is cached.
 */
val Activity.player_url: TextView get() = findViewById(R.id.player_url)
/**
 * The declared type must match the layout's widget for this id, or the read throws
 * ClassCastException.
 */
val Activity.player_control_frame: LinearLayout get() = findViewById(R.id.player_control_frame)
