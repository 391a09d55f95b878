package com.renrilio.momentopearl.util
