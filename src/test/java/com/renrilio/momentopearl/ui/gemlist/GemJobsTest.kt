/*
 * End-to-end tests of the gem screens, plus helpers that they and the playback tests share. Users
 * are signed in through the real LoginActivity, gems and records are written through GemManager,
 * and GemListActivity, its bottom dialogs and text queries are driven by tapping laid-out views,
 * checking both what the list shows and what GemManager reports. Several tests switch between two
 * users with signedIn, which logs the current one out first, so what one user writes reaches the
 * other through scans, sharing and notifications. waitFor polls the main looper against a
 * wall-clock deadline so background threads and posted UI work can both finish.
 */
package com.renrilio.momentopearl.ui.gemlist

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.content.pm.PackageManager
import android.app.NotificationManager
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.mailedCodes
import com.renrilio.momentopearl.seedUser
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.ui.LoginActivity
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.ui.QueryTextActivity
import com.renrilio.momentopearl.ui.nfc.NfcCopyGemActivity
import com.renrilio.momentopearl.ui.nfc.NfcTagDetectActivity
import com.renrilio.momentopearl.ui.playback.PlaybackActivity
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.util.Config as AppConfig
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.helper.AuthHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

// Shared by the gems and playback tests

internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper, waiting for real background threads too, until [done] holds. */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // done is checked before the looper runs, so a condition already true returns at once;
    // otherwise the loop sleeps 10 ms, idles, and fails the test after 10 s.
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        idle()
    }
}

internal fun <A : Activity> launch(intent: Intent): A {
    // The class comes from the intent's component, so the intent must be explicit or component!!
    // throws.
    @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<A>
    return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
}

/** Waits for the next activity [from] starts and returns its intent. */
internal fun started(from: Activity): Intent {
    // Peeking keeps the intent queued while waiting; nextStartedActivity then consumes it.
    waitFor { shadowOf(from).peekNextStartedActivity() != null }
    return shadowOf(from).nextStartedActivity
}

/** The activity [from] started last, launched as Android would. */
internal fun <A : Activity> next(from: Activity): A = launch(started(from))

/** Lays the window out as a frame would and returns its views. */
internal fun Activity.views(): List<View> {
    idle()
    val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
    // Lays the decor out at exactly 1080x1920, so RecyclerViews bind their children and isShown
    // and top reflect a real layout.
    window.decorView.apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920); viewTreeObserver.dispatchOnGlobalLayout() }
    // Depth-first with each view before its children, so views later in the tree come later in the
    // list.
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(window.decorView)
}

internal fun View.tap() {
    // performClick returns false when no click listener ran, so tapping an inert view fails the
    // test.
    assertTrue(performClick())
    idle()
}

internal fun Activity.tap(id: Int) = findViewById<View>(id).tap()

/** Taps the bottom-dialog row (menu item or answer) labelled [label]. */
internal fun Activity.answer(label: Int) =
    (views().filterIsInstance<TextView>().last { it.id == R.id.title && it.text.toString() == getString(label) }.parent as View).tap()

/**
 * The last shown view with the id wins, so a title left in a hidden dialog is skipped.
 */
internal fun Activity.dialogText(id: Int = R.id.dialog_title) =
    views().filterIsInstance<TextView>().lastOrNull { it.id == id && it.isShown }?.text?.toString()

internal fun str(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

/**
 * Eight characters of a random UUID give each test a fresh account.
 */
internal fun newEmail() = "g" + UUID.randomUUID().toString().take(8) + "@example.com"

/** Signs [email] up through AuthHelper (code from the Cognito stand-in's log) unless done before, then in from the main screen. */
internal fun signedIn(email: String): ActivityController<MainActivity> {
    // Both the auth session and Config are cleared, so a repeat call switches users.
    AuthHelper.logout { }
    AppConfig.logout()
    idle()
    // A mailed confirmation code means the user already exists, so later calls for the same email
    // skip sign-up.
    if (mailedCodes("Confirmation", email).isEmpty()) seedUser(email, "secret1")
    // The wake-up after sign-in ends by reporting the user to the crash log
    val wakeups = { ShadowLog.getLogsForTag("FirebaseCrashlytics").count { it.msg.startsWith("user id: ") } }
    // Counting first makes the wait end on a new crash-log line, not one left by an earlier
    // sign-in.
    val before = wakeups()
    val ctl = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
    val main = ctl.get()
    main.tap(R.id.bottom_gems)
    val started = shadowOf(main).nextStartedActivityForResult
    val login = launch<LoginActivity>(started.intent)
    login.findViewById<EditText>(R.id.input_login).setText(email)
    login.findViewById<EditText>(R.id.input_password).setText("secret1")
    login.tap(R.id.continue_button)
    // Robolectric does not pass results between activities, so the login result is handed to the
    // main screen by hand.
    shadowOf(main).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
    waitFor { wakeups() > before }
    // Clears the login intent and anything else queued, so later started() calls see only what the
    // test causes.
    shadowOf(main).clearNextStartedActivities()
    return ctl
}

/** Answers the text query [from] started for result with [text]. */
internal fun Activity.query(text: String) {
    // Takes the pending for-result intent, answers it in QueryTextActivity and returns its result
    // to this activity.
    val started = shadowOf(this).nextStartedActivityForResult
    val query = launch<QueryTextActivity>(started.intent)
    query.findViewById<EditText>(R.id.input).setText(text)
    query.tap(R.id.primary_button)
    shadowOf(this).receiveResult(started.intent, shadowOf(query).resultCode, shadowOf(query).resultIntent)
    idle()
}

/** Hands a tag holding [gemId] to the app as Android does for a scan in the background. */
internal fun scan(main: ActivityController<MainActivity>, gemId: String) {
    val uri = "https://127.0.0.1/gem/$gemId"
    val detect = Robolectric.buildActivity(NfcTagDetectActivity::class.java, Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri))
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createUri(uri))))).setup().get()
    // The forwarded intent reaches the already running main screen as a new intent.
    main.newIntent(shadowOf(detect).nextStartedActivity)
    idle()
}

/** Hands a tag holding [gemId] to the app through NFC reader mode, as a scan on screen does. */
internal fun readerScan(gemId: String) {
    val extras = Bundle().apply { putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(NdefRecord.createUri("https://127.0.0.1/gem/$gemId"))) }
    // A mock tag exposing only NDEF, whose extras carry the message that ShadowNdef later returns.
    val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
    // Goes to the reader-mode callback the foreground activity enabled.
    shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag)
    idle()
}

/** Robolectric has no NFC service: reading the connected tag gives the message it carries. */
@Implements(Ndef::class)
class ShadowNdef : ShadowBasicTagTechnology() {
    @RealObject lateinit var real: Ndef
    @Implementation fun getNdefMessage(): NdefMessage? = real.cachedNdefMessage
}

/**
 * Either !! fails the test if GemManager returns no list or no items.
 */
internal fun gems() = runBlocking { GemManager.getGemList()!!.items!! }

/**
 * Each call adds a record to the gem, creating the gem on its first write, as g2's two writes
 * showing two records confirm.
 */
internal fun writeText(gem: String, text: String) = runBlocking { assertTrue(GemManager.writeGemText(gem, text, null)!!.isSuccess) }

/** Opens "my gems" from the main screen and waits for the list. */
internal fun openGems(ctl: ActivityController<MainActivity>): GemListActivity {
    val main = ctl.get()
    main.tap(R.id.bottom_gems)
    // The list loads in the background, so it waits until rows exist or the empty title is shown.
    return next<GemListActivity>(main).also { list -> waitFor { list.findViewById<RecyclerView>(R.id.gem_list).adapter!!.itemCount > 0 || list.findViewById<View>(R.id.empty_list_title).isShown } }
}

/**
 * views() lays the window out first; gem is a RecyclerView child index, not an adapter position.
 */
internal fun GemListActivity.row(gem: Int): View = views().let { findViewById<RecyclerView>(R.id.gem_list).getChildAt(gem) }

internal fun GemListActivity.on(id: Int, gem: Int = 0): View = row(gem).findViewById(id)

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The record rows of an expanded gem, top to bottom. */
internal fun View.records(): List<View> =
    findViewById<RecyclerView>(R.id.gem_group_records).run { (0 until childCount).map { getChildAt(it) }.sortedBy { it.top } }

internal fun GemListActivity.record(title: String, id: Int = R.id.record_name): View =
    row(0).records().first { it.text(R.id.record_name) == title }.let { if (id == R.id.record_name) it else it.findViewById(id) }

@Suppress("UNCHECKED_CAST")
internal fun Intent.records() = (getSerializableExtra("records") as Array<GemRecord>).toList()

@RunWith(RobolectricTestRunner::class)
class GemJobsTest {
    // A new user sees the empty message; after two writes to one gem, its unnamed group shows the
    // placeholder name and expands to both records in write order.
    @Test
    fun g2MyGemsListsGemsAndExpandsToRecords() {
        val main = signedIn(newEmail())
        val empty = openGems(main)
        assertEquals(str(R.string.gems_empty), empty.findViewById<TextView>(R.id.empty_list_title).text.toString())
        writeText("gem-1", "first")
        writeText("gem-1", "second")

        val list = openGems(main)
        assertTrue(!list.findViewById<View>(R.id.empty_list_title).isShown)
        list.on(R.id.gem_group_frame).tap()
        // 400 ms lets the expand animation finish before records are read.
        idle(400)
        val row = list.row(0)
        assertEquals(str(R.string.empty_gem_name), row.text(R.id.gem_group_name))
        assertEquals(listOf("first", "second"), row.records().map { it.text(R.id.record_name) })
    }

    // One user writes gem-a and another scans it: playback opens with its record, the record joins
    // the scanner's public records, and a never-written gem only raises the empty-scan toast.
    @Test
    fun g1ScanPlaysRecordsSaysWhenEmptyAndRemembersOthersGems() {
        signedIn(newEmail())
        writeText("gem-a", "hello")
        val main = signedIn(newEmail())

        scan(main, "gem-a")
        val play = started(main.get())
        assertEquals(PlaybackActivity::class.java.name, play.component?.className)
        assertEquals(listOf("hello"), play.records().map { it.text })
        assertEquals(listOf("hello"), runBlocking { GemManager.getPublicRecords() }.map { it.text })

        scan(main, "gem-never-written")
        waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.nfc_scan_empty_message) }
    }

    // Renames the first gem through its menu and a text query, toggles its lock both ways, then
    // removes the second gem, the one with a photo, which also deletes the cached photo file.
    @Test
    fun g3RenameLockAndDeleteGems() {
        val main = signedIn(newEmail())
        writeText("gem-r", "x")
        runBlocking { assertTrue(GemManager.writeGemPhoto("gem-d", "pic", "pic.jpg")!!.isSuccess) }
        // The cached file exists before removal, so its absence afterwards shows the gem's removal
        // deleted it.
        Util.cachedFile("pic.jpg").writeText("jpeg")
        val list = openGems(main)

        list.on(R.id.gem_group_menu).tap()
        list.answer(R.string.rename_gem_title)
        list.query("Kitchen")
        waitFor { gems()[0].name == "Kitchen" }
        assertEquals("Kitchen", list.row(0).text(R.id.gem_group_name))

        list.on(R.id.gem_group_lock).tap()
        waitFor { gems()[0].isLocked == true }
        list.on(R.id.gem_group_lock).tap()
        waitFor { gems()[0].isLocked == false }

        list.on(R.id.gem_group_menu, 1).tap()
        list.answer(R.string.gem_group_menu_remove)
        // Removal asks for confirmation, so yes is answered too.
        list.answer(R.string.action_yes)
        waitFor { gems().size == 1 }
        assertFalse(Util.cachedFile("pic.jpg").exists())
        assertEquals(1, list.findViewById<RecyclerView>(R.id.gem_list).adapter!!.itemCount)
    }

    // Records a, b, c: a becomes public, b is renamed B2, moving c up gives a, c, b, removing a
    // gives c, b, and tapping B2 plays from index 1 of c, B2.
    @Test
    fun g4RecordActionsReachTheBackendAndTheList() {
        val main = signedIn(newEmail())
        listOf("a", "b", "c").forEach { writeText("gem-4", it) }
        val list = openGems(main)
        list.on(R.id.gem_group_frame).tap()
        idle(400)
        // Fetched fresh on each call, in the backend's record order.
        val backend = { gems()[0].records!!.map { it!! } }

        list.record("a", R.id.record_public).tap()
        waitFor { backend()[0].isPublic == true }
        list.record("b", R.id.record_rename).tap()
        list.query("B2")
        waitFor { backend()[1].title == "B2" }
        list.record("c", R.id.record_move_up).tap()
        waitFor { backend().map { it.text } == listOf("a", "c", "b") }
        list.record("a", R.id.record_remove).tap()
        list.answer(R.string.action_yes)
        waitFor { backend().map { it.text } == listOf("c", "b") }
        assertEquals(listOf("c", "B2"), list.row(0).records().map { it.text(R.id.record_name) })

        list.record("B2").tap()
        val play = started(list)
        assertEquals(1, play.getIntExtra("current", -1))
        assertEquals(listOf("c", "B2"), play.records().map { it.title })
    }

    // Shares the first gem with email through its menu and waits for the success dialog.
    private fun share(main: ActivityController<MainActivity>, email: String) {
        val list = openGems(main)
        list.on(R.id.gem_group_menu).tap()
        list.answer(R.string.gem_group_menu_share)
        list.query(email)
        waitFor { list.dialogText() == str(R.string.gem_share_request_success_title) }
    }

    // Asserts the sharing icon is shown, taps it, and returns the subtitle of the dialog it opens.
    private fun sharingMenu(list: GemListActivity): String? {
        assertTrue(list.on(R.id.gem_group_sharing).isShown)
        list.on(R.id.gem_group_sharing).tap()
        return list.dialogText(R.id.dialog_subtitle)
    }

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    // B signs up first so A can share with B's email. The request raises a push; B dismissing the
    // incoming dialog with back declines it and empties the pending queue; a second request,
    // accepted, gives B the gem, and each side's subtitle names the other.
    @Test
    fun g5ShareByEmailDismissDeclinesAcceptSharesForBoth() {
        val a = newEmail()
        val b = newEmail()
        signedIn(b)
        var main = signedIn(a)
        writeText("gem-s", "x")
        share(main, b)
        assertEquals("start_sharing_gem_with_user", shadowOf(notifications().last().contentIntent).savedIntent.getStringExtra("push_type"))

        main = signedIn(b)
        waitFor { main.get().dialogText() == str(R.string.gem_share_incoming_title) }
        main.get().onBackPressed()
        idle()
        // Polled until the decline reaches the backend.
        waitFor { runBlocking { GemManager.cloudShareQueryPending()!!.items!!.isEmpty() } }

        share(signedIn(a), b)
        main = signedIn(b)
        waitFor { main.get().dialogText() == str(R.string.gem_share_incoming_title) }
        main.get().answer(R.string.gem_share_incoming_accept)
        waitFor { gems().isNotEmpty() }
        var list = openGems(main)
        assertEquals(str(R.string.gem_group_sharing_menu_subtitle, a), sharingMenu(list))
        list = openGems(signedIn(a))
        assertEquals(str(R.string.gem_group_sharing_menu_subtitle_own, b), sharingMenu(list))
    }

    // With sharing set up directly through GemManager, A turns notifications off and on, gets a
    // new_record push when B writes, opens it into playback, and finally stops sharing.
    @Test
    fun g6SharedGemNotificationsAndStopSharing() {
        val a = newEmail()
        val b = newEmail()
        signedIn(b)
        val main = signedIn(a)
        writeText("gem-n", "x")
        runBlocking { GemManager.cloudShareRequest("gem-n", b) }
        signedIn(b)
        // B accepts the first pending request, which is A's.
        runBlocking { GemManager.cloudShareAcceptRequest(GemManager.cloudShareQueryPending()!!.items!![0].id!!) }
        var list = openGems(signedIn(a))

        sharingMenu(list)
        list.answer(R.string.gem_group_sharing_menu_notifications_off)
        waitFor { gems()[0].notificationsEnabled == false }
        // With notifications off the sharing icon is dimmed to 0.3 alpha.
        assertEquals(0.3f, list.on(R.id.gem_group_sharing).alpha)
        sharingMenu(list)
        list.answer(R.string.gem_group_sharing_menu_notifications_on)
        waitFor { gems()[0].notificationsEnabled }

        val before = notifications().size
        signedIn(b)
        writeText("gem-n", "from b")
        // Only notifications posted after before are searched, and exactly one must be the
        // new_record push.
        val push = notifications().drop(before).single { shadowOf(it.contentIntent).savedIntent.getStringExtra("push_type") == "new_record" }
        val a2 = signedIn(a)
        a2.newIntent(shadowOf(push.contentIntent).savedIntent)
        assertEquals(PlaybackActivity::class.java.name, started(a2.get()).component?.className)

        list = openGems(a2)
        sharingMenu(list)
        list.answer(R.string.gem_group_sharing_menu_stop)
        list.answer(R.string.gem_share_stop_yes_button)
        waitFor { !gems()[0].isShared }
        waitFor { !list.on(R.id.gem_group_sharing).isShown }
    }

    // A long press opens NfcCopyGemActivity; scanning the same gem is refused as a duplicate, and
    // scanning gem-t copies records one and two onto it in order.
    @Test
    @Config(shadows = [ShadowNdef::class])
    fun g7LongPressCopiesGemOntoTheScannedTag() {
        // The NFC feature is switched on before any activity checks it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = signedIn(newEmail())
        writeText("gem-c", "one")
        writeText("gem-c", "two")
        val list = openGems(main)
        // A down event with no up, held for 3.1 s of looper time, outlasts the long-press timeout.
        list.on(R.id.gem_group_frame).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle(3100)
        val copy = launch<NfcCopyGemActivity>(shadowOf(list).nextStartedActivityForResult.intent)

        readerScan("gem-c")
        assertEquals(str(R.string.copy_gem_duplicate_gem), ShadowToast.getTextOfLatestToast())
        readerScan("gem-t")
        waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.copy_gem_success) }
        assertEquals(listOf("one", "two"), runBlocking { GemManager.getRecords("gem-t")!!.items!!.map { it.text } })
    }

    // Another user's public records, reached by a scan, list on the public-gems screen; removing
    // p1 after confirming leaves p2 in the backend and the list, and tapping the remaining row
    // opens playback.
    @Test
    fun g8PublicGemsListsOthersRecordsAndRemovesOne() {
        signedIn(newEmail())
        writeText("gem-p", "p1")
        writeText("gem-p", "p2")
        val main = signedIn(newEmail())
        scan(main, "gem-p")
        // Consumes the playback start the scan causes, so the next started() sees the public-gems
        // screen.
        started(main.get())

        main.get().tap(R.id.button_public_gems)
        val public = next<PublicGemListActivity>(main.get())
        val rows = { public.views().filter { it.id == R.id.record_name }.map { (it as TextView).text.toString() } }
        // p1's remove button sits in the same row as its title, reached through the title's
        // parent.
        waitFor { rows() == listOf("p1", "p2") }
        (public.views().first { it.id == R.id.record_name && (it as TextView).text == "p1" }.parent as View).findViewById<View>(R.id.record_remove).tap()
        public.answer(R.string.action_yes)
        waitFor { runBlocking { GemManager.getPublicRecords() }.map { it.text } == listOf("p2") }
        assertEquals(listOf("p2"), rows())
        (public.views().first { it.id == R.id.record_name }.parent as View).tap()
        assertEquals(PlaybackActivity::class.java.name, started(public).component?.className)
    }
}
