/*
 * Exercises the record-writing path through the main controller. Shared intents are turned into
 * the right capture screen, and WritingState writes or clears a pending record by its type. The
 * text query screen accepts or refuses input, and upload keys are named from the identity. Most
 * tests start the main screen and sign in through WritingTestBase, then read the started
 * activities from the Robolectric shadow and the written records through lastRecord.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.amazonaws.mobile.auth.core.IdentityManager
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.QueryTextActivity
import com.renrilio.momentopearl.ui.QueryTextSharedGemAwareActivity
import com.renrilio.momentopearl.ui.WritingTestBase
import com.renrilio.momentopearl.ui.add.AddPdfActivity
import com.renrilio.momentopearl.ui.add.AddRecordingFromShareActivity
import com.renrilio.momentopearl.ui.add.ExtractImageActivity
import com.renrilio.momentopearl.ui.nfc.NfcWriteCompleteActivity
import com.renrilio.momentopearl.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class WriteRulesTest : WritingTestBase() {
    // detectShareIntent: the MIME type picks the capture screen and the stream is taken out of the
    // intent; a text needs text; other types, and media without a stream, are ignored.
    @Test fun shareTypeRules() {
        val main = startMain()
        signIn(main)
        // Nothing is written to this file; only its URI travels in the intents.
        val uri = Uri.fromFile(File(app.filesDir, "shared"))
        for ((mime, screen, type) in listOf(
            Triple("application/pdf", AddPdfActivity::class.java, RecordType.PDF),
            Triple("image/png", ExtractImageActivity::class.java, RecordType.IMAGE),
            Triple("video/mp4", ExtractImageActivity::class.java, RecordType.VIDEO),
            Triple("audio/mpeg", AddRecordingFromShareActivity::class.java, RecordType.SOUND))) {
            // A fresh intent for each type, since detectShareIntent takes the stream extra out of
            // the intent it is given.
            val share = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            main.mController.detectShareIntent(share)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            // Record type and URI are compared as one list, so a single failure shows both values.
            assertEquals(listOf(type, uri), listOf(started.getSerializableExtra("type"), started.getParcelableExtra<Uri>("uri")))
            // The stream is gone from the share afterwards, so the same intent cannot start a
            // second capture screen.
            assertFalse(share.hasExtra(Intent.EXTRA_STREAM))
        }
        main.mController.detectShareIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "words"))
        val text = shadowOf(main).nextStartedActivity
        assertEquals(QueryTextSharedGemAwareActivity::class.java.name, text.component?.className)
        assertEquals("words", (text.getSerializableExtra(QueryTextActivity.ARG_OPTIONS) as QueryTextActivity.Options).oldText)
        // Empty text, an unhandled MIME type and an image with no stream each start nothing. One
        // null check after all three covers them, because any start would still be queued.
        main.mController.detectShareIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ""))
        main.mController.detectShareIntent(Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri))
        main.mController.detectShareIntent(Intent(Intent.ACTION_SEND).setType("image/png"))
        assertNull(shadowOf(main).nextStartedActivity)
        // Nor is a streamless share left pending for the wake-up of a started screen.
        assertNull(shadowOf(startMain(Intent(Intent.ACTION_SEND).setType("video/mp4"))).nextStartedActivity)
    }

    // WritingState.writeRecord: each type goes to its own operation with its text and its title
    // (text) or file (media); a link drops the title; no text writes nothing; other types throw.
    @Test fun writeRecordPerType() {
        val main = startMain()
        signIn(main)
        for ((type, stored) in listOf(RecordType.TEXT to "text", RecordType.URL to "link", RecordType.PDF to "pdf",
            RecordType.IMAGE to "image", RecordType.VIDEO to "video", RecordType.SOUND to "sound")) {
            // text and info are set for each type: info becomes the title for a text, the file for
            // media, and is dropped for a link.
            main.mController.WritingState(type).apply { text = "t-$stored"; info = "i-$stored" }.writeRecord(GEM)
            // The write completes off the main thread, so the test polls until the completion
            // screen is queued.
            waitFor { shadowOf(main).peekNextStartedActivity() != null }
            val complete = shadowOf(main).nextStartedActivity
            assertEquals(NfcWriteCompleteActivity::class.java.name, complete.component?.className)
            val record = lastRecord()
            assertEquals(listOf(stored, "t-$stored"), listOf(record.type, record.text))
            assertEquals(if (type == RecordType.TEXT) "i-$stored" else null, record.title)
            assertEquals(if (type in setOf(RecordType.TEXT, RecordType.URL)) null else "i-$stored", record.file)
        }
        // A TEXT state with no text writes nothing, so the last record is still the sound written
        // in the loop.
        main.mController.WritingState(RecordType.TEXT).writeRecord(GEM)
        idle()
        assertEquals("t-sound", lastRecord().text)
        // BIBLE has no write operation, and writeRecord throws IllegalArgumentException for it.
        assertThrows(IllegalArgumentException::class.java) {
            main.mController.WritingState(RecordType.BIBLE).apply { text = "x" }.writeRecord(GEM)
        }
    }

    // WritingState.clear: a media record's local file goes; a text's or link's info is a title,
    // so a file of that name stays.
    @Test fun clearDeletesOnlyMediaFiles() {
        val main = startMain()
        for (type in listOf(RecordType.TEXT, RecordType.URL, RecordType.PDF, RecordType.IMAGE, RecordType.VIDEO, RecordType.SOUND)) {
            // One file for each type in the cache, named exactly like the info given to the state.
            val file = Util.cachedFile("pending/$type").apply { writeText("x") }
            main.mController.WritingState(type).apply { info = "pending/$type" }.clear()
            // The type name is the assertion message, so a failure says which type went wrong; the
            // file must be gone for exactly the four media types.
            assertEquals(type.toString(), type != RecordType.TEXT && type != RecordType.URL, !file.exists())
        }
    }

    // The query screen: in link mode the keyboard is a URL one, empty text and non-web links are
    // refused, and the Done key sends the normalised link; in text mode the title comes along.
    @Test fun queryScreenChecks() {
        val main = startMain()
        // singleline().asUrl() puts the screen in link mode; the callback is empty because results
        // are read from the shadow.
        QueryTextActivity.start(main, QueryTextActivity.Options(R.string.record_url_title, "hint").singleline().asUrl()) { _, _ -> }
        val link = next(main, QueryTextActivity::class.java)
        val input = link.findViewById<EditText>(R.id.input)
        // Link mode uses a text class with the URI variation and hides the title field.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, input.inputType)
        assertFalse(link.findViewById<View>(R.id.title_input).isShown)
        // Each refusal shows its toast and keeps the screen open; about:blank is refused as a link
        // that is not a web address.
        for ((typed, refusal) in listOf("" to R.string.default_empty_text, "about:blank" to R.string.record_url_bad_url)) {
            input.setText(typed)
            input.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertEquals(app.getString(refusal), ShadowToast.getTextOfLatestToast())
            assertFalse(link.isFinishing)
        }
        input.setText("example.com/page")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("http://example.com/page", shadowOf(link).resultIntent.getStringExtra("text"))

        QueryTextActivity.start(main, QueryTextActivity.Options(R.string.record_text_title, "hint")
            .titleInput(R.string.record_text_title_text, R.string.record_text_title_hint)) { _, _ -> }
        val text = next(main, QueryTextActivity::class.java)
        // In text mode the same about:blank string is taken as plain text, and the title typed in
        // title_input comes back under "title".
        text.type(R.id.input, "about:blank")
        text.type(R.id.title_input, "T")
        text.click(R.id.primary_button)
        assertEquals(listOf("about:blank", "T"), listOf("text", "title").map { shadowOf(text).resultIntent.getStringExtra(it) })
    }

    // Upload keys: userfolder_<MD5 of the identity, upper-case hex>/<type folder>/<24 hex><ext>, a new one each time.
    @Test fun s3KeyNaming() {
        signIn(startMain())
        val id = IdentityManager.getDefaultIdentityManager().cachedUserID
        // MD5 of the identity ID's ASCII bytes, written as upper-case hex with two digits per
        // byte, which is the form the folder name must match.
        val md5 = MessageDigest.getInstance("MD5").digest(id.toByteArray(Charsets.US_ASCII)).joinToString("") { "%02X".format(it) }
        // Each pattern fixes the type folder and extension after 24 hex digits: sound .aac, image
        // .jpg, video .mp4, pdf .pdf.
        for ((type, tail) in listOf(RecordType.SOUND to "sound/[0-9A-F]{24}\\.aac", RecordType.IMAGE to "image/[0-9A-F]{24}\\.jpg",
            RecordType.VIDEO to "video/[0-9A-F]{24}\\.mp4", RecordType.PDF to "pdf/[0-9A-F]{24}\\.pdf")) {
            val key = Util.newFileName(type)
            // The key is the assertion message, so a mismatch prints the name that was actually
            // produced.
            assertTrue(key, Regex("userfolder_$md5/$tail").matches(key))
        }
        // Two calls in a row differ, so a name is not derived from the type alone.
        assertNotEquals(Util.newFileName(RecordType.SOUND), Util.newFileName(RecordType.SOUND))
    }
}
