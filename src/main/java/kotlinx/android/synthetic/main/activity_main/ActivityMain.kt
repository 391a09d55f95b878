// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/activity_main.xml: the ones the code uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.widget.DiamondImageButton

/**
 * Each getter walks the activity's view tree again on every read; nothing is cached.
 */
val Activity.drawer_frame: DrawerLayout get() = findViewById(R.id.drawer_frame)
val Activity.drawer: LinearLayout get() = findViewById(R.id.drawer)
/**
 * The menu_* entries only need to be TextViews, so any TextView subclass in the layout works.
 */
val Activity.menu_support: TextView get() = findViewById(R.id.menu_support)
val Activity.menu_contact: TextView get() = findViewById(R.id.menu_contact)
val Activity.menu_about: TextView get() = findViewById(R.id.menu_about)
val Activity.menu_account: TextView get() = findViewById(R.id.menu_account)
/**
 * The diamond_* getters return the app's own button class; the layout must declare that class for
 * these ids, or the implicit cast throws ClassCastException.
 */
val Activity.diamond_text: DiamondImageButton get() = findViewById(R.id.diamond_text)
val Activity.diamond_url: DiamondImageButton get() = findViewById(R.id.diamond_url)
val Activity.diamond_record: DiamondImageButton get() = findViewById(R.id.diamond_record)
val Activity.diamond_image: DiamondImageButton get() = findViewById(R.id.diamond_image)
/**
 * These three are typed Button, so turning them into another widget in the layout breaks these
 * reads at run time.
 */
val Activity.bottom_gems: Button get() = findViewById(R.id.bottom_gems)
val Activity.button_public_gems: Button get() = findViewById(R.id.button_public_gems)
val Activity.bottom_shop: Button get() = findViewById(R.id.bottom_shop)
