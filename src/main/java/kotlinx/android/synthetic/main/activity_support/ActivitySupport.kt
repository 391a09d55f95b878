// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/activity_support.xml: the ones the code uses.
package kotlinx.android.synthetic.main.activity_support

import android.app.Activity
import android.widget.TextView
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView
import com.renrilio.momentopearl.R

/**
 * The three video getters return the imported player view class; each id in the layout must use
 * it, or the cast throws ClassCastException.
 */
val Activity.video_introduce: YouTubePlayerView get() = findViewById(R.id.video_introduce)
val Activity.video_using_app: YouTubePlayerView get() = findViewById(R.id.video_using_app)
val Activity.video_using_bible: YouTubePlayerView get() = findViewById(R.id.video_using_bible)
/**
 * Each read repeats the lookup; nothing is cached.
 */
val Activity.version: TextView get() = findViewById(R.id.version)
