/*
 * Callback contract through which the navigator fragment hands a tapped entry to its host.
 */
package com.renrilio.momentopearl.ui.bible.navigator

import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.bible.BibleFragmentOwner

interface BibleNavigatorFragmentOwner : BibleFragmentOwner {
    fun onNavigatorEntrySelected(entry: BibleEntry)
}
