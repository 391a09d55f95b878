// Stands in for the view accessors the retired Kotlin Android Extensions plugin generated for
// layout/fragment_bible_navigator.xml: the ones the code uses.
package kotlinx.android.synthetic.main.fragment_bible_navigator

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.renrilio.momentopearl.R

/**
 * Valid only while the fragment has a view; requireView throws IllegalStateException before
 * onCreateView returns or after onDestroyView.
 */
val Fragment.tabs: TabLayout get() = requireView().findViewById(R.id.tabs)
/**
 * Each read repeats findViewById on that view.
 */
val Fragment.items: RecyclerView get() = requireView().findViewById(R.id.items)
