/*
 * Robolectric tests of S3Helper transfers against the app's storage. A download reports progress
 * and replaces the cached file only when it completes, going through a .tmp file. A failed or
 * cancelled download, and a cancelled upload, leave nothing new behind. Files are put in storage
 * with the playback tests' upload helper.
 */
package com.renrilio.momentopearl.util.helper

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.ui.gemlist.idle
import com.renrilio.momentopearl.ui.gemlist.waitFor
import com.renrilio.momentopearl.ui.playback.upload
import com.renrilio.momentopearl.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class S3HelperRulesTest {
    private class Callback : S3Helper.TransferCallback {
        /**
         * Every reported percent is kept in order; complete stays null until onComplete is called,
         * which tells a cancel from a failure.
         */
        val progress = ArrayList<Int>()
        var complete: Boolean? = null
        override fun onProgress(percent: Int) { progress.add(percent) }
        override fun onComplete(success: Boolean) { complete = success }
    }

    // Signed-in or not, the app wakes its session up at start, which sets up the AWS identity
    @Before
    fun start() {
        AuthHelper.wakeupSession(false) { }
        idle()
    }

    private fun download(key: String) = Callback().also { S3Helper.download(key, it) }

    @Test
    fun downloadReportsPercentsThenReplacesTheCachedFile() {
        upload("u:1/a.bin", ByteArray(200_000) { 7 })
        upload("empty.bin", ByteArray(0))
        // The stale text in the cache shows that the download replaces it with the full 200,000
        // bytes.
        Util.cachedFile("u:1/a.bin").writeText("old")

        val big = download("u:1/a.bin")
        waitFor { big.complete != null }
        assertEquals(true, big.complete)
        // The exact list is checked, so any change in how often S3Helper reports progress breaks
        // it; the last report is always 100.
        assertEquals(listOf(32, 65, 98, 100), big.progress)
        assertEquals(200_000L, Util.cachedFile("u:1/a.bin").length())
        // The download lands in a .tmp file first, and that file is gone once the download
        // completes.
        assertFalse(Util.cachedFile("u:1/a.bin.tmp").exists())
        // Nothing to transfer counts as all of it
        val empty = download("empty.bin")
        waitFor { empty.complete != null }
        assertEquals(listOf(100), empty.progress)
    }

    @Test
    fun aFailedOrCancelledDownloadLeavesTheCachedFile() {
        Util.cachedFile("gone.bin").writeText("old")
        // gone.bin was never uploaded, so the download ends with false and the stale cached text
        // stays.
        val missing = download("gone.bin")
        waitFor { missing.complete != null }
        assertEquals(false, missing.complete)
        assertEquals("old", Util.cachedFile("gone.bin").readText())

        upload("big.bin", ByteArray(2_000_000))
        val cancelled = Callback()
        S3Helper.download("big.bin", cancelled).cancel()
        // The sleep gives the background transfer time to see the cancel; a cancelled download
        // never calls onComplete and leaves neither the file nor its .tmp.
        Thread.sleep(200)
        idle()
        assertNull(cancelled.complete)
        assertFalse(Util.cachedFile("big.bin").exists())
        assertFalse(Util.cachedFile("big.bin.tmp").exists())

        // A cancelled upload never reaches storage. The file is big (sparse, so it costs no disk)
        // so that the copy cannot end before the cancel.
        RandomAccessFile(Util.cachedFile("up.bin"), "rw").use { it.setLength(256L shl 20) }
        S3Helper.upload("up.bin", Callback()).cancel()
        Thread.sleep(200)
        // Stored files live under filesDir in a folder named after the bucket; waitFor holds until
        // the upload's .part file is gone.
        val stored = File(App.app().filesDir, App.app().getString(R.string.aws_s3_bucket) + "/up.bin")
        waitFor { !File("$stored.part").exists() }
        assertFalse(stored.exists())
    }
}
