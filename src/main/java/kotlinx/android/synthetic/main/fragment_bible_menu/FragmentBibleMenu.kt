// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/fragment_bible_menu.xml: the ones the code uses.
package kotlinx.android.synthetic.main.fragment_bible_menu

import android.view.SurfaceView
import androidx.fragment.app.Fragment
import com.renrilio.momentopearl.R

/**
 * requireView throws IllegalStateException outside the fragment's view lifetime, such as before
 * onCreateView or after onDestroyView.
 */
val Fragment.menu_jesus_promo: SurfaceView get() = requireView().findViewById(R.id.menu_jesus_promo)
