/*
 * Keeps a few app settings and the signup login in the private "config" shared preferences, opened
 * once when the object is first used. Typed helpers wrap the reads and writes, and every write
 * uses apply(), so the new value can be read at once while the disk write happens in the
 * background. logout clears the display name, the last entry pair and the stored credentials
 * together.
 */
package com.renrilio.momentopearl.util

import android.content.Context

import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.ui.SignupActivity

object Config {
    private const val KEY_DISPLAY_NAME = "display name"

    private const val KEY_EXPLAIN_CONTACTS_PERMISSION = "explain contacts permission"

    private const val KEY_LAST_BIBLE_ENTRY = "last bible entry"

    private const val KEY_LAST_BIBLE_ENTRY_TYPE = "last bible entry type"

    private const val KEY_CREDS_LOGIN = "_tmp1"
    private const val KEY_CREDS_PASSWORD = "_tmp2"

    private const val KEY_JESUS_PROMO_SEEN = "jesus promo seen"

    private val prefs = App.app().getSharedPreferences("config", Context.MODE_PRIVATE)

    private fun getBool(name: String, defVal: Boolean = false) = prefs.getBoolean(name, defVal)
    private fun getString(name: String, defVal: String? = null) = prefs.getString(name, defVal)
    private operator fun set(name: String, newVal: Boolean) = prefs.edit().putBoolean(name, newVal).apply()
    private operator fun set(name: String, newVal: String) = prefs.edit().putString(name, newVal).apply()
    private fun remove(name: String) = prefs.edit().remove(name).apply()

    /**
     * Assigning null throws because of the !!, so this value can only be cleared through logout.
     */
    var displayName: String?
        get() = getString(KEY_DISPLAY_NAME)
        set(name) {
            set(KEY_DISPLAY_NAME, name!!)
        }

    /**
     * Defaults to true, so the explanation keeps showing until dontExplainContactsPermission has
     * been called once.
     */
    fun shouldExplainContactsPermission() = getBool(KEY_EXPLAIN_CONTACTS_PERMISSION, true)
    fun dontExplainContactsPermission() {
        set(KEY_EXPLAIN_CONTACTS_PERMISSION, false)
    }

    val isJesusPromoSeen get() = getBool(KEY_JESUS_PROMO_SEEN)
    fun setJesusPromoSeen() {
        set(KEY_JESUS_PROMO_SEEN, true)
    }

    fun getLastBibleEntryType() = getString(KEY_LAST_BIBLE_ENTRY_TYPE)
    fun getLastBibleEntry() = getString(KEY_LAST_BIBLE_ENTRY)
    /**
     * Type and path go into one edit, so a reader never sees one updated without the other.
     */
    fun setLastBibleEntry(type: String, path: String) {
        prefs
            .edit()
            .putString(KEY_LAST_BIBLE_ENTRY_TYPE, type)
            .putString(KEY_LAST_BIBLE_ENTRY, path)
            .apply()
    }

    /**
     * The credentials that removeCreds returns are ignored here.
     */
    fun logout() {
        remove(KEY_DISPLAY_NAME)
        remove(KEY_LAST_BIBLE_ENTRY_TYPE)
        remove(KEY_LAST_BIBLE_ENTRY)
        removeCreds()
    }

    // The password is kept in memory only, never in the preferences file
    private var credsPassword: String? = null

    /**
     * Passing null also removes the login key, because putString with a null value removes the
     * entry. The password key is removed from the file in every case.
     */
    fun saveCreds(prepop: SignupActivity.Prepop?) {
        credsPassword = prepop?.password
        prefs.edit()
            .putString(KEY_CREDS_LOGIN, prepop?.login)
            .remove(KEY_CREDS_PASSWORD)
            .apply()
    }
    /**
     * Returns null when no login is stored, even if a password is still held in memory. After a
     * process restart the password is null while the login survives.
     */
    val creds: SignupActivity.Prepop? get() {
        val login = getString(KEY_CREDS_LOGIN) ?: return null
        return SignupActivity.Prepop(login, credsPassword)
    }

    // Returns the stored credentials and clears them
    fun removeCreds() = creds.also { saveCreds(null) }
}
