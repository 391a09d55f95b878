package com.renrilio.momentopearl.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GemUtilRulesTest {
    @Test
    fun durationsDropSecondFractionsAndShowHoursOnlyWhenThere() {
        assertEquals("00:00", Util.formatDuration(999))
        assertEquals("01:05", Util.formatDuration(65_000))
        assertEquals("1:02:05", Util.formatDuration(3_725_000))
        assertEquals("-01:05", Util.formatDuration(-65_000))
    }

    @Test
    fun fileSizesUseTheirUnit() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("500 B", Util.formatFileSize(app, 500))
        assertEquals("1.5 KB", Util.formatFileSize(app, 1536))
        assertEquals("20 KB", Util.formatFileSize(app, 20480))
        assertEquals("1.5 MB", Util.formatFileSize(app, 1_572_864))
        assertEquals("2 GB", Util.formatFileSize(app, 2L shl 30))
    }

    @Test
    fun cachedFilesKeepFoldersAndReplaceColons() {
        val file = Util.cachedFile("userfolder_A:B/image/x.jpg")
        assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "userfolder_A_B/image/x.jpg"), file)
        assertTrue(file.parentFile!!.isDirectory)
    }
}
