/*
 * Helpers for the Bible tests: polling and idling the main looper, fixed media durations,
 * catalogue lookup, a SurfaceView shadow with a usable surface, sign-in through the real login
 * screen, and the intent a gem scan produces. waitFor and idleFor are how the tests let
 * asynchronous work land, and hostMedia must run before any activity is built so every player is
 * recorded.
 */
package com.renrilio.momentopearl.ui.bible

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.seedUser
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry.ContentType
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.LoginActivity
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.ui.nfc.NfcTagDetectActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

/** Runs the main looper until [cond] holds, letting background (IO) work finish meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // The looper is idled before cond is tested, so a cond already true returns on the first
        // pass without sleeping.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Gives up after 10 s of wall time with an IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // A short real sleep lets IO threads progress between looper runs.
        Thread.sleep(5)
    }
}

/**
 * Advances the paused main looper's clock by ms, running every task due by then.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Every media file plays [durationMs]; returns the players the app creates, newest last. */
fun hostMedia(durationMs: Int = 60_000): List<MediaPlayer> {
    val players = ArrayList<MediaPlayer>()
    // Every data source reports durationMs with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // Returned empty; the create listener fills this same list later.
    return players
}

/** The entry reached from the Bible root through the given titles, e.g. "Old Testament", "Genesis". */
fun bibleEntry(vararg titles: String): BibleEntry = runBlocking {
    // Starts at the loaded root and at each step takes the first child with that title; an unknown
    // title throws NoSuchElementException.
    titles.fold(BibleManager.ensureRootLoadedFor(ContentType.THE_BIBLE)) { e, t -> e.children!!.first { it.title == t } }
}

/** A SurfaceView whose surface exists, as on a device once the window is shown. */
@Implements(SurfaceView::class)
class ShadowLiveSurfaceView : ShadowSurfaceView() {
    private val liveHolder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = liveHolder

    /**
     * The callbacks are copied before being called, so a callback that adds or removes holder
     * callbacks cannot disturb the loop.
     */
    fun createSurface() = liveHolder.callbacks.toList().forEach { it.surfaceCreated(liveHolder) }
}

/** A new user signed up (code from the Cognito stand-in's log) and signed in on the main screen. */
fun signedInMain(): ActivityController<MainActivity> {
    // nanoTime makes each email unique, so every call signs up a new user.
    val email = "reader${System.nanoTime()}@example.com"
    seedUser(email, "secret1")
    val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
    shadowOf(Looper.getMainLooper()).idle()
    main.get().findViewById<View>(R.id.bottom_gems).performClick()
    // Opening gems while signed out starts LoginActivity for a result, which is fed back to the
    // main screen below.
    val started = shadowOf(main.get()).nextStartedActivityForResult
    val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
    login.findViewById<EditText>(R.id.input_login).setText(email)
    login.findViewById<EditText>(R.id.input_password).setText("secret1")
    login.findViewById<View>(R.id.continue_button).performClick()
    waitFor("signed in") { login.isFinishing }
    shadowOf(main.get()).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
    // The prefix is nine characters, so length > 9 waits for a line carrying a non-empty id.
    waitFor("session") { ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg.startsWith("user id: ") && it.msg.length > 9 } }
    return main
}

/** What NfcTagDetectActivity hands to the main screen when a tag holding gem [id] is scanned. */
fun scanned(id: String): Intent {
    val uri = "https://127.0.0.1/gem/$id"
    val detect = Robolectric.buildActivity(NfcTagDetectActivity::class.java, Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri))
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createUri(uri))))).setup().get()
    // The detect activity forwards the scan by starting another activity; that intent is what the
    // main screen receives.
    return shadowOf(detect).nextStartedActivity
}
