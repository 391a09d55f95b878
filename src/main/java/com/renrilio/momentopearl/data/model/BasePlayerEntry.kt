/*
 * Mutable, overridable pair of values; both start at zero.
 */
package com.renrilio.momentopearl.data.model

/**
 * Position and length of a played media, both in milliseconds.
 */
open class BasePlayerEntry {
    open var duration: Int = 0
    open var played: Int = 0
}
