/*
 * Lets the menu fragment tell its owner which item view id was tapped.
 */
package com.renrilio.momentopearl.ui.bible

interface BibleMenuFragmentOwner : BibleFragmentOwner {
    fun menuItemSelected(id: Int)
}
