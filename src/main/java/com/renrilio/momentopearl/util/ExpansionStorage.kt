/*
 * Remembers which list items were expanded, keyed by each item's asKey string, so that a new list
 * of items can get the same expansion states back.
 */
package com.renrilio.momentopearl.util

@Suppress("DuplicatedCode")
class ExpansionStorage {
    interface Expandable {
        fun asKey(): String
        var expansion: Boolean
    }

    private val mExpansionMap = HashMap<String, Boolean>()

    fun store(items: List<Expandable>) {
        // An empty list leaves the previous snapshot in place instead of wiping it.
        if (items.isEmpty()) return
        mExpansionMap.clear()

        items.forEach {
            // When two items share a key, the later item's state wins.
            mExpansionMap[it.asKey()] = it.expansion
        }
    }

    fun restore(items: List<Expandable>) {
        items.forEach {
            val savedBoolean = mExpansionMap[it.asKey()]
            // Items whose key was not in the last store keep their current expansion.
            if (savedBoolean != null) {
                it.expansion = savedBoolean
            }
        }
    }
}
