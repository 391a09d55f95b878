/*
 * End-to-end Robolectric tests of putting records onto gems: typed text, links, recorded or picked
 * sounds, camera photos and videos, PDFs and content shared into the app. Each test signs in
 * through WritingTestBase and moves between screens with next() and back(). These build each
 * started activity from its intent and hand its result back to the parent, much as Android would.
 * The record is then written through the emulated NFC scan and read back with GemManager. waitFor
 * runs the main looper while real background threads upload and load. A @Before hook clears the
 * sign-in and FileProvider state that Kotlin objects carry from one test to the next.
 */
package com.renrilio.momentopearl.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amazonaws.mobile.auth.core.IdentityManager
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.seedUser
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.data.model.raw.RawGemRecord
import com.renrilio.momentopearl.ui.add.AddAudioSourceActivity
import com.renrilio.momentopearl.ui.add.AddPdfActivity
import com.renrilio.momentopearl.ui.add.AddRecordingActivity
import com.renrilio.momentopearl.ui.add.AddRecordingFromShareActivity
import com.renrilio.momentopearl.ui.add.AddTextSourceActivity
import com.renrilio.momentopearl.ui.add.BaseAddRecordActivity
import com.renrilio.momentopearl.ui.add.ExtractImageActivity
import com.renrilio.momentopearl.ui.add.PreviewPhotoActivity
import com.renrilio.momentopearl.ui.add.PreviewVideoActivity
import com.renrilio.momentopearl.ui.bible.hostMedia
import com.renrilio.momentopearl.ui.camera.MakeVideoActivity
import com.renrilio.momentopearl.ui.nfc.NfcWriteActivity
import com.renrilio.momentopearl.ui.nfc.NfcWriteCompleteActivity
import com.renrilio.momentopearl.ui.playback.PlaybackActivity
import com.renrilio.momentopearl.ui.playback.ShadowVideoSurface
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.filepicker.FilePickerActivity
import com.renrilio.momentopearl.util.helper.AuthHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

/**
 * Each test starts at the main screen and ends by checking what was stored, so a change to any
 * screen on the path can break it.
 */
@RunWith(RobolectricTestRunner::class)
class WriteJobsTest : WritingTestBase() {
    // W1 + W9: a titled text goes onto a scanned gem; scanning it again on the write-complete screen plays it.
    @Test fun textOnScannedGemThenScannedAgain() {
        ShadowNfcAdapter.setNfcHardwareExists(true)  // the phone reads tags
        // The package manager must report the NFC feature as well, so both ways of checking for
        // NFC agree.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = startMain()
        signIn(main)
        main.click(R.id.diamond_text)
        val source = next(main, AddTextSourceActivity::class.java)
        source.click(R.id.input_text)
        back(main, source)
        val query = next(main, QueryTextSharedGemAwareActivity::class.java)
        query.click(R.id.primary_button)
        // An empty text is refused with a toast, and the screen stays open for another try.
        assertEquals(app.getString(R.string.default_empty_text), ShadowToast.getTextOfLatestToast())
        assertFalse(query.isFinishing)
        query.type(R.id.input, "Hello gem")
        query.type(R.id.title_input, "Greeting")
        query.click(R.id.primary_button)
        back(main, query)
        val complete = scanToWrite(main)
        // After a scan-to-write, the complete screen shows the phone view.
        assertTrue(complete.findViewById<View>(R.id.phone).isShown)

        // The tag now carries GEM, so the complete screen treats it as a gem to play rather than
        // one to write.
        scan(complete, GEM)
        waitFor { complete.isFinishing }
        val played = shadowOf(complete).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, played.component?.className)
        // The playback intent must carry exactly one GemRecord; single() fails on zero or several.
        val record = (played.getSerializableExtra("records") as Array<*>).single() as GemRecord
        assertEquals(listOf(RecordType.TEXT, "Hello gem", "Greeting"), listOf(record.type, record.text, record.title))
    }

    // W2: a bad link is refused; a good one goes onto a gem shared with the user, picked from the list.
    @Test fun urlOnPickedSharedGem() {
        // nanoTime suffixes give each run new users, so accounts seeded by earlier tests never
        // collide.
        val owner = "o${System.nanoTime()}@example.com"
        val peer = "p${System.nanoTime()}@example.com"
        signIn(startMain(), owner)
        // The owner writes to SHARED1 and shares it with the peer directly through GemManager,
        // whose calls suspend, hence runBlocking.
        runBlocking {
            GemManager.writeGemText("SHARED1", "first", null)
            GemManager.cloudShareRequest("SHARED1", peer)
        }
        // Signs the owner out so that a fresh main screen can sign the peer in on the same device.
        signedOutDevice()
        val main = startMain()
        signIn(main, peer)
        main.tap(app.getString(R.string.gem_share_incoming_accept))
        main.click(R.id.diamond_url)
        val query = next(main, QueryTextSharedGemAwareActivity::class.java)
        // The secondary button shows only once the shared gems have loaded, so the test waits for
        // it before typing.
        waitFor { query.findViewById<View>(R.id.secondary_button).isShown }
        query.type(R.id.input, "about:blank")
        query.click(R.id.secondary_button)
        // A URL like about:blank is rejected with the bad-URL toast, and nothing is written.
        assertEquals(app.getString(R.string.record_url_bad_url), ShadowToast.getTextOfLatestToast())
        query.type(R.id.input, "example.com/page")
        query.click(R.id.secondary_button)
        query.tap("SHARED1")
        back(main, query)
        // Picking a shared gem leads to the complete screen with no scan, and the phone view stays
        // hidden there.
        val complete = waitForStart(main, NfcWriteCompleteActivity::class.java)
        assertFalse(complete.findViewById<View>(R.id.phone).isShown)
        val record = lastRecord("SHARED1")
        assertEquals(listOf("link", "http://example.com/page"), listOf(record.type, record.text))
    }

    // W3: record, stop, play back, name and upload a sound, then write it with its key.
    @Test fun recordedSoundUploadedAndWritten() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 25 days is 25 × 86 400 000 = 2 160 000 000 ms, above Int.MAX_VALUE (2 147 483 647), so
        // any Int arithmetic on the clock would overflow.
        SystemClock.setCurrentTimeMillis(25L * 24 * 3600 * 1000)  // the phone has been up 25 days, past an Int of milliseconds
        val main = startMain()
        signIn(main)
        main.click(R.id.diamond_record)
        val source = next(main, AddAudioSourceActivity::class.java)
        source.click(R.id.record)
        back(main, source)
        val rec = next(main, AddRecordingActivity::class.java)
        // The name input appears only after a recording has stopped.
        assertFalse(rec.findViewById<View>(R.id.input_frame).isShown)
        rec.click(R.id.record_button)
        // The bytes run 0..255 and wrap through toByte over 3000 bytes; they are compared with the
        // upload at the end.
        val sound = File(app.cacheDir, fileName(rec)).apply { writeBytes(ByteArray(3000) { it.toByte() }) }  // the microphone
        rec.click(R.id.stop_button)
        assertTrue(rec.findViewById<View>(R.id.input_frame).isShown)
        // ShadowMediaPlayer needs media info for the path before it can prepare it: 1500 ms long,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))
        rec.click(R.id.play_button)
        // During playback the stop button must be enabled.
        assertTrue(rec.findViewById<View>(R.id.stop_button).isEnabled)
        rec.click(R.id.stop_button)
        rec.type(R.id.input, "Hum")
        rec.click(R.id.primary_button)
        // The upload shows a ProgressDialog while it runs.
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        back(main, rec)
        // The record's file key must equal the name the capture screen chose, and the stored bytes
        // must equal the recorded ones.
        assertEquals(fileName(rec), written(main, "sound", "Hum", sound.readBytes()).file)
    }

    // W4: browse to an audio file (other files hidden), then upload and write it.
    @Test fun soundFromPickedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        val song = File(music, "song.mp3").apply { writeBytes(ByteArray(2000) { 7 }) }
        // A non-audio file sits next to the song so the test can check that the picker's filter
        // hides it.
        File(music, "notes.txt").writeText("not audio")
        val main = startMain()
        signIn(main)
        main.click(R.id.diamond_record)
        val source = next(main, AddAudioSourceActivity::class.java)
        source.click(R.id.choose_audio)
        back(main, source)
        // The picker is built here instead of through next() so that its controller is kept for
        // recreate().
        val picking = Robolectric.buildActivity(FilePickerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        picking.get().tap("Music")
        // Turned while in a folder, the picker stays there with one step back to the root
        val picker = picking.recreate().get()
        // After recreation the folder is still open, with one back-stack entry that leads to the
        // root.
        assertEquals(1, picker.supportFragmentManager.backStackEntryCount)
        assertFalse(picker.texts().contains("notes.txt"))
        picker.tap("song.mp3")
        back(main, picker)
        val share = next(main, AddRecordingFromShareActivity::class.java)
        // The share screen shows a dialog while it loads the picked file; typing has to wait until
        // that dialog is closed.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        share.type(R.id.input, "Song")
        share.click(R.id.primary_button)
        back(main, share)
        written(main, "sound", "Song", song.readBytes())
    }

    // W5: the camera app takes a photo, which is previewed, named, uploaded and written.
    @Test fun photoFromCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Mounted external storage lets the app create the capture output the camera writes to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val main = startMain()
        signIn(main)
        main.click(R.id.diamond_image)
        val extract = next(main, ExtractImageActivity::class.java)
        extract.click(R.id.take_photo)
        val capture = shadowOf(extract).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The JPEG is written into the EXTRA_OUTPUT URI, the place a camera app would write it.
        app.contentResolver.openOutputStream(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(jpeg()) }
        // The result carries null data, so the app has to read the photo from the output URI it
        // chose itself.
        shadowOf(extract).receiveResult(capture, Activity.RESULT_OK, null)
        val preview = waitForStart(extract, PreviewPhotoActivity::class.java)
        preview.type(R.id.input, "Sunset")
        preview.click(R.id.primary_button)
        // The results unwind in order: preview to extract, then extract to main.
        back(extract, preview)
        back(main, extract)
        // For a photo only a non-empty stored object is checked, not its exact bytes.
        assertTrue(stored(written(main, "image", "Sunset").file!!).length() > 0)
    }

    // W6: MakeVideoActivity has the camera app record a video, which is previewed (its player let go when the screen goes), uploaded and written.
    @Test @RoboConfig(shadows = [ShadowVideoSurface::class]) fun recordedVideo() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // players collects the MediaPlayers created during the test, so the preview's player can
        // be checked later.
        val players = hostMedia(2000)
        val main = startMain()
        signIn(main)
        main.click(R.id.diamond_image)
        val extract = next(main, ExtractImageActivity::class.java)
        extract.click(R.id.record_video)
        val make = next(extract, MakeVideoActivity::class.java)
        val capture = shadowOf(make).nextStartedActivity
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        // Byte values repeat every 251 bytes, so a shifted or shortened copy would not match at
        // the end.
        val video = ByteArray(5000) { (it % 251).toByte() }
        app.contentResolver.openOutputStream(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(video) }
        shadowOf(make).receiveResult(capture, Activity.RESULT_OK, null)
        back(extract, make)
        // MakeVideoActivity returns the recorded file's path in the "file" extra.
        val recorded = File(shadowOf(make).resultIntent.getStringExtra("file")!!)
        val preview = waitForStart(extract, PreviewVideoActivity::class.java)
        // Once the preview has started, the recorded file no longer exists at that path.
        assertFalse(recorded.exists())
        // The preview must use exactly one player and reach playing before the test moves on.
        waitFor { players.singleOrNull()?.isPlaying == true }
        preview.click(R.id.primary_button)
        back(extract, preview)
        // The preview is destroyed directly, and its player must then be in END, meaning it was
        // released.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(preview)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        back(main, extract)
        // No name was typed, so the record takes the default video name.
        written(main, "video", app.getString(R.string.record_photo_default_video_name), video)
    }

    // W7: a PDF picked in the file picker is shown, uploaded and written.
    @Test fun pdfFromPickedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val pdf = File(Environment.getExternalStorageDirectory(), "doc.pdf")
        // A minimal PDF with one page object; the screen's page count is expected to read "1
        // page".
        pdf.writeText("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n")
        val main = startMain()
        signIn(main)
        main.click(R.id.diamond_text)
        val source = next(main, AddTextSourceActivity::class.java)
        source.click(R.id.choose_pdf)
        back(main, source)
        val picker = next(main, FilePickerActivity::class.java)
        picker.tap("doc.pdf")
        back(main, picker)
        val add = next(main, AddPdfActivity::class.java)
        waitFor { add.findViewById<TextView>(R.id.content).text.toString() == "1 page" }
        add.type(R.id.input, "Manual")
        add.click(R.id.primary_button)
        back(main, add)
        written(main, "pdf", "Manual", pdf.readBytes())
    }

    // W8: an image shared while signed out asks for sign-in, then is extracted and previewed;
    // signed in, a text shared into the running app opens the text screen.
    @Test fun contentSharedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val image = File(app.filesDir, "shared.jpg").apply { writeBytes(jpeg()) }
        // MainActivity starts from an image share while nobody is signed in, so it opens sign-in
        // first.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup()
        idle()
        val main = controller.get()
        // opened = true because main has already started the sign-in screen, so signIn must not
        // click a diamond.
        signIn(main, opened = true)
        val extract = next(main, ExtractImageActivity::class.java)
        // The shared image reaches ExtractImageActivity with type IMAGE and goes on to the photo
        // preview.
        assertEquals(RecordType.IMAGE, extract.intent.getSerializableExtra("type"))
        waitForStart(extract, PreviewPhotoActivity::class.java)

        // newIntent delivers the text share to the running activity rather than starting a new
        // one.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words"))
        idle()
        val query = next(main, QueryTextSharedGemAwareActivity::class.java)
        // The shared text arrives already filled into the input.
        assertEquals("Shared words", query.findViewById<EditText>(R.id.input).text.toString())
    }
}

/** What the writing tests share: the device, the sign-in and moving between screens. */
abstract class WritingTestBase {
    /**
     * Read on each use so it always returns the current test's Application.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    // Kotlin objects outlive a test's Application: whoever an earlier test signed in is signed out.
    // So are FileProvider's roots, which would still name an earlier test's folders.
    @Before fun signedOutDevice() {
        // Both the auth helper and Config are cleared, then the looper runs so that callbacks
        // posted during logout finish before the test starts.
        AuthHelper.logout { }
        Config.logout()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        idle()
    }

    /**
     * Runs every task that is due on the main looper, but not later delayed ones.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, letting real background threads work, until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        // Fails after 10 000 ms, checking about every 5 ms plus the time each idle() takes.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
    }

    /**
     * By default this uses the launcher intent, so MainActivity starts as it would from the home
     * screen.
     */
    protected fun startMain(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /** Starts the activity [from] started last, as Android would. */
    protected fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        // Takes and removes the next started intent, then fails if it names a class other than
        // cls.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** Waits for [child] to finish and hands its result to [parent]. */
    protected fun back(parent: Activity, child: Activity) {
        // Only a finishing child has its final result code and intent set.
        waitFor { child.isFinishing }
        // receiveResult uses the child's intent to find the request code of the parent's
        // startActivityForResult.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    protected fun Activity.click(id: Int) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(findViewById<View>(id).performClick())
        idle()
    }

    /**
     * setText runs text watchers at once; no looper run follows.
     */
    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Signs a new user up, confirms it with the mailed code and signs it in from [main]; [opened]: main has already opened the sign-in screen. */
    protected fun signIn(main: MainActivity, email: String = "w${System.nanoTime()}@example.com", opened: Boolean = false) {
        // The account is seeded first, so the login below signs in an existing, confirmed user.
        seedUser(email, PASSWORD)
        // A signed-out diamond click opens sign-in, as MainScreenTest checks.
        if (!opened) main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        login.type(R.id.input_login, email)
        login.type(R.id.input_password, PASSWORD)
        login.click(R.id.continue_button)
        back(main, login)
        // Sign-in counts as done only when the interest id for the cached user id is saved in the
        // PushNotifications preferences.
        val interest = Util.toPusherInterestId(IdentityManager.getDefaultIdentityManager().cachedUserID)
        waitFor { app.getSharedPreferences("PushNotifications", 0).getStringSet("interests", null)?.contains(interest) == true }
    }

    /** Waits for [from] to start [cls] and starts it. */
    protected fun <A : Activity> waitForStart(from: Activity, cls: Class<A>): A {
        // peekNextStartedActivity leaves the intent in place for next() to take.
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        return next(from, cls)
    }

    /** Taps the emulated scan on the NFC screen [main] opened and returns the write-complete screen. */
    protected fun scanToWrite(main: MainActivity): NfcWriteCompleteActivity {
        // The debug_write button stands for a tap; the NFC screen returns a result that main then
        // uses to start the complete screen.
        val nfc = next(main, NfcWriteActivity::class.java)
        nfc.click(R.id.debug_write)
        back(main, nfc)
        return waitForStart(main, NfcWriteCompleteActivity::class.java)
    }

    /** Holds the tag of [gemId] to [activity]'s reader, the tag's chip answering as a real one. */
    protected fun scan(activity: Activity, gemId: String) {
        // The NDEF record is a URI made of the nfc_message_1 string followed by the gem id.
        val message = NdefMessage(NdefRecord.createUri(app.getString(R.string.nfc_message_1) + gemId))
        // The proxy answers presence and NDEF checks with true, and ndefRead with the message.
        // Every other call gets 0, 0L or false for primitive return types, since a null return
        // there would throw when unboxed, and null otherwise.
        val chip = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, m, _ ->
            when (m.name) {
                "isTagUpToDate", "isNdef", "isPresent" -> true
                "ndefRead" -> message
                else -> mapOf(Integer.TYPE to 0, java.lang.Long.TYPE to 0L, java.lang.Boolean.TYPE to false)[m.returnType]
            }
        } as INfcTag
        // A four-byte id, NDEF as the only tech with one empty extras bundle, service handle 1,
        // cookie 0, and the proxy as the tag service.
        val tag = Tag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle()), 1, 0L, chip)
        tag.setConnectedTechnology(TagTechnology.NDEF)  // what Ndef.connect() does on a device; Robolectric's connect() skips it
        // This sends the tag to the activity as a discovered-tag intent, the way a real scan does.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
        idle()
    }

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts shown once the window is laid out, as a frame would. */
    protected fun Activity.texts(): List<String> = shownTexts().map { it.text.toString() }

    private fun Activity.shownTexts(): List<TextView> {
        idle()
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // An exact 1080 × 1920 measure and layout give views real sizes, so isShown and text
        // lookups match a drawn frame.
        window.decorView.apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
        return views(window.decorView).filterIsInstance<TextView>().filter { it.isShown }
    }

    /** Taps the row or answer showing [label]. */
    protected fun Activity.tap(label: String) {
        waitFor { shownTexts().any { it.text.toString() == label } }
        // When several views show the label, the last in depth-first order is chosen.
        var v: View = shownTexts().last { it.text.toString() == label }
        // The search climbs to the nearest clickable ancestor, because list rows often take the
        // click instead of the text itself.
        while (!v.isClickable) v = v.parent as View
        assertTrue(v.performClick())
        idle()
    }

    /** The cache-relative name a capture screen keeps its file under. */
    protected fun fileName(screen: BaseAddRecordActivity) =
        BaseAddRecordActivity::class.java.getDeclaredMethod("getMFileName").apply { isAccessible = true }.invoke(screen) as String

    /** Scans to write the pending record, checks its type, name and, if given, the uploaded bytes, and returns it. */
    protected fun written(main: MainActivity, type: String, name: String, bytes: ByteArray? = null): RawGemRecord {
        // The record is checked right after the scan, through lastRecord on the default gem.
        scanToWrite(main)
        val record = lastRecord()
        assertEquals(listOf(type, name), listOf(record.type, record.text))
        // The stored object, found by the record's file key, must equal the given bytes exactly.
        if (bytes != null) assertArrayEquals(bytes, stored(record.file!!).readBytes())
        return record
    }

    /** The record last written to [gem], read back through the app's GemManager. */
    protected fun lastRecord(gem: String = GEM): RawGemRecord = runBlocking { GemManager.getRecords(gem) }!!.items!!.last()

    /** The object the storage stand-in holds under [key]. */
    protected fun stored(key: String) = File(app.filesDir, app.getString(R.string.aws_s3_bucket) + "/" + key)

    /**
     * Encodes an 8 × 6 RGB image to JPEG with the JVM's ImageIO.
     */
    protected fun jpeg(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    companion object {
        // seedUser and the login form both use this value, so the seeded account and the typed
        // password match.
        const val PASSWORD = "secret123"
        // lastRecord defaults to it, so written() reads back the gem the emulated write chose.
        const val GEM = "G~iTw~_cxE"  // the id NfcWriteActivity's emulated write answers
    }
}
