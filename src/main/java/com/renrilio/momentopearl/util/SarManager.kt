/*
 * Starts activities for a result and routes each result back to a lambda registered under its
 * request code. Registrations live in a companion-level SparseArray shared by every instance. The
 * host activity must forward its onActivityResult here, which runs the matching callback once and
 * removes the entry.
 */
package com.renrilio.momentopearl.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Parcelable
import android.util.SparseArray
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.HashSet

class SarManager(val activity: Activity) {
	companion object {
		private var requestCodesCounter = 1000

		/**
		 * Hands out the current counter value and then increments it, so the first call returns
		 * 1000 and the next returns 1001.
		 */
		fun reserveRequestCode(): Int {
			val code = requestCodesCounter
			requestCodesCounter++
			return code
		}

		private class Entry(var activityRef: WeakReference<Activity>?, var callback: (resultCode: Int, data: Intent?) -> Unit) {
			fun clear() {
				activityRef = null
			}
		}

		/**
		 * Keyed by request code and shared by all instances.
		 */
		private val entries = SparseArray<Entry>()
	}

	private var foreignRunners: MutableSet<Int>? = null

	fun start(
		activityClass: Class<*>,
		args: Map<String, Any?>? = null,
		callback: (resultCode: Int, data: Intent?) -> Unit
	): Boolean {
		val intent = Intent(activity, activityClass)

		// Any value that matches none of the branches is skipped. A null value matches the String?
		// branch first, so it is stored as a null String extra.
		if (args != null) {
			for ((k, v) in args) {
				when (v) {
					is Number -> {
						intent.putExtra(k, v)
					}
					is Boolean -> {
						intent.putExtra(k, v)
					}
					is String? -> {
						intent.putExtra(k, v)
					}
					is Serializable? -> {
						intent.putExtra(k, v)
					}
					is Parcelable? -> {
						intent.putExtra(k, v)
					}
				}
			}
		}

		return start(intent, callback)
	}

	fun start(
		intent: Intent?,
		callback: (resultCode: Int, data: Intent?) -> Unit
	): Boolean {
		return start(intent, 0, callback)
	}

	fun start(
		intent: Intent?,
		requestCode: Int,
		callback: (resultCode: Int, data: Intent?) -> Unit
	): Boolean {
		// Passing a requestCode of 0 makes this reserve a fresh code.
		val code = if (requestCode != 0) requestCode else reserveRequestCode()

		try {
			activity.startActivityForResult(intent, code)
		}
		catch (e: ActivityNotFoundException) {
			// The callback is not registered when no activity can handle the intent.
			return false
		}

		// Registering the same code twice replaces the earlier callback.
		entries.put(code, Entry(WeakReference(activity), callback))
		if (activity != this.activity) {
			if (foreignRunners == null) foreignRunners = HashSet(2)
			foreignRunners!!.add(code)
		}
		return true
	}

	private fun dropEntry(code: Int) {
		val entry = entries.get(code)
		if (entry != null) {
			entry.clear()
			entries.remove(code)
		}
		foreignRunners?.remove(code)
	}

	fun dropAll() {
		if (entries.size() == 0) return
		// The loop iterates over a clone because dropEntry removes items from entries while it
		// runs.
		val cloned = entries.clone()
		val count = cloned.size()

		for (i in 0 until count) {
			val code = cloned.keyAt(i)
			val testActivity = cloned.valueAt(i).activityRef?.get()
			if (testActivity == null || testActivity == activity || foreignRunners?.contains(code) == true) {
				dropEntry(code)
			}
		}
	}

	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
		val entry = entries.get(requestCode) ?: return false
		val activeActivity = entry.activityRef?.get()
		// A cleared reference counts as active, so only a live activity that is finishing skips
		// the callback.
		val active = activeActivity?.isFinishing != true
		if (active) entry.callback(resultCode, data)
		// The entry is removed whether or not the callback ran, so each code is delivered at most
		// once.
		dropEntry(requestCode)
		return active
	}
}
