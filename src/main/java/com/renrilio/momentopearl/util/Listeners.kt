/*
 * Keeps listeners in insertion order and lets callbacks change membership while notify walks the
 * set. During iteration, changes are queued in pending add and remove sets. contains and size
 * combine those sets so callers see the state the set will have once iteration ends.
 * finishIteration applies the queued changes. A nested notify from inside a callback throws.
 */
package com.renrilio.momentopearl.util

import java.util.LinkedHashSet

// Listener set whose register/unregister/clear calls made during notify()
// are deferred until the iteration finishes.
class Listeners<T : Any> {

    private val mListeners = LinkedHashSet<T>()
    private var mIterating: Boolean = false
    /**
     * Invariant: mListenersToAdd holds only items missing from mListeners, and mListenersToRemove
     * holds only items present in it.
     */
    private val mListenersToAdd = LinkedHashSet<T>()
    private val mListenersToRemove = LinkedHashSet<T>()

    fun register(listener: T): Boolean {
        if (mIterating) {
            // Re-registering a listener that is pending removal cancels the removal and returns
            // true.
            if (mListenersToRemove.remove(listener)) return true
            if (mListeners.contains(listener)) return false
            return mListenersToAdd.add(listener)
        } else
            return mListeners.add(listener)
    }

    fun unregister(listener: T): Boolean {
        if (mIterating) {
            // Unregistering a listener that is pending addition cancels the addition.
            if (mListenersToAdd.remove(listener)) return true
            if (!mListeners.contains(listener)) return false
            return mListenersToRemove.add(listener)
        } else
            return mListeners.remove(listener)
    }

    fun clear() {
        if (mIterating) {
            mListenersToAdd.clear()
            // Marks every current listener for removal, so all of them still receive the rest of
            // the ongoing notify.
            mListenersToRemove.addAll(mListeners)
        } else
            mListeners.clear()
    }

    fun contains(listener: T): Boolean {
        if (mIterating) {
            if (mListenersToRemove.contains(listener)) return false
            if (mListenersToAdd.contains(listener)) return true
        }
        return mListeners.contains(listener)
    }

    fun size(): Int {
        val size = mListeners.size
        // Example: with 3 listeners, 1 pending add and 2 pending removes, size is 3 + 1 - 2 = 2.
        // This holds because of the disjointness invariant.
        return if (mIterating) size + mListenersToAdd.size - mListenersToRemove.size else size
    }

    fun isEmpty(): Boolean {
        return size() <= 0
    }

    fun notify(proc: (T) -> Unit) {
        startIteration()
        for (listener in mListeners) proc(listener)
        finishIteration()
    }

    private fun startIteration() {
        // Reached when proc calls notify on the same instance.
        if (mIterating) throw RuntimeException("finishIteration() must be called before new iteration")
        mIterating = true
    }

    private fun finishIteration() {
        if (mListenersToRemove.isNotEmpty()) mListeners.removeAll(mListenersToRemove)
        if (mListenersToAdd.isNotEmpty()) mListeners.addAll(mListenersToAdd)
        mListenersToAdd.clear()
        mListenersToRemove.clear()
        mIterating = false
    }
}
