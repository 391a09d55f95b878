package com.renrilio.momentopearl.ui.bible.player
