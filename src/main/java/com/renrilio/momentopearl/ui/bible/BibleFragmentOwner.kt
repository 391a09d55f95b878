/*
 * Marker type a host activity implements to own bible fragments.
 */
package com.renrilio.momentopearl.ui.bible

interface BibleFragmentOwner
