// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/view_bible_group.xml (on a View): the ones the code uses.
package kotlinx.android.synthetic.main.view_bible_group.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.widget.ExpandableLayout

/**
 * These search the receiver view and its descendants, so call them on a view that contains the
 * inflated group layout.
 */
val View.bible_group_frame: LinearLayout get() = findViewById(R.id.bible_group_frame)
val View.bible_group_chevron: ImageView get() = findViewById(R.id.bible_group_chevron)
val View.bible_group_name: TextView get() = findViewById(R.id.bible_group_name)
/**
 * Returns the collapsing frame class from this app's widgets; the layout must declare that class
 * for this id, or the cast throws ClassCastException.
 */
val View.bible_group_expand_frame: ExpandableLayout get() = findViewById(R.id.bible_group_expand_frame)
val View.bible_group_items_frame: LinearLayout get() = findViewById(R.id.bible_group_items_frame)
