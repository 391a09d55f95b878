/*
 * Robolectric tests that pin rules of Util: how durations and file sizes are formatted, how cache
 * keys map to files under cacheDir, and that toFile gives no file for a content Uri whose row has
 * no path, closing the cursor it queried.
 */
package com.renrilio.momentopearl.util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GemUtilRulesTest {
    @Test
    fun durationsDropSecondFractionsAndShowHoursOnlyWhenThere() {
        // 999 ms is under a second and shows 00:00; 3,725,000 ms is 1 h 2 min 5 s, so the hour
        // appears, unpadded.
        assertEquals("00:00", Util.formatDuration(999))
        assertEquals("01:05", Util.formatDuration(65_000))
        assertEquals("1:02:05", Util.formatDuration(3_725_000))
        assertEquals("-01:05", Util.formatDuration(-65_000))
    }

    @Test
    fun fileSizesUseTheirUnit() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("500 B", Util.formatFileSize(app, 500))
        // Units step by 1024: 1536 is 1.5 KB, 20480 is exactly 20 KB with no decimal, and 2 shl 30
        // is 2 GB.
        assertEquals("1.5 KB", Util.formatFileSize(app, 1536))
        assertEquals("20 KB", Util.formatFileSize(app, 20480))
        assertEquals("1.5 MB", Util.formatFileSize(app, 1_572_864))
        assertEquals("2 GB", Util.formatFileSize(app, 2L shl 30))
    }

    /** A provider whose rows carry no file path, as a cloud document's do. */
    class NoPathProvider : ContentProvider() {
        /**
         * Every cursor handed out is kept so the test can check that it was closed.
         */
        val cursors = ArrayList<MatrixCursor>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf<Any?>(null)); cursors.add(this) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aSharedItemWithoutAPathClosesItsQuery() {
        val provider = Robolectric.setupContentProvider(NoPathProvider::class.java, "docs.test")
        // The provider's only row has a null _data column, so toFile finds no path and returns
        // null.
        assertNull(Uri.parse("content://docs.test/1").toFile())
        assertTrue(provider.cursors.single().isClosed)
    }

    @Test
    fun cachedFilesKeepFoldersAndReplaceColons() {
        val file = Util.cachedFile("userfolder_A:B/image/x.jpg")
        // The colon becomes an underscore, the slashes stay folders, and the parent folder is
        // created.
        assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "userfolder_A_B/image/x.jpg"), file)
        assertTrue(file.parentFile!!.isDirectory)
    }
}
