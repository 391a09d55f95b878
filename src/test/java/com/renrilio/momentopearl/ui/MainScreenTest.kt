/*
 * Robolectric checks of the main screen with nobody signed in: what the launcher shows, the
 * drawer's entries, when the wait dialog reports a cancel, and that write actions lead to sign-in.
 * Each test starts MainActivity through WritingTestBase, which signs out before every test and
 * runs the main looper after each step.
 */
package com.renrilio.momentopearl.ui

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageButton
import androidx.drawerlayout.widget.DrawerLayout
import com.amazonaws.mobile.auth.core.IdentityManager
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.util.showWaitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : WritingTestBase() {
    // S1: the launcher entry of the manifest opens MainActivity under App; the wake-up finds no user.
    @Test fun startShowsMainScreenWithoutUser() {
        // Robolectric builds the application class that the manifest names, so this proves the
        // manifest names App.
        assertTrue(app is App)
        val main = startMain()
        assertEquals(MainActivity::class.java.name, main.intent.component?.className)
        // The controller, the identity manager and the dialog state must all agree that nobody is
        // signed in and nothing is waiting.
        assertFalse(main.mController.authorized)
        assertFalse(IdentityManager.getDefaultIdentityManager().isUserSignedIn)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        val shown = listOf(R.id.diamond_text, R.id.diamond_url, R.id.diamond_record, R.id.diamond_image,
            R.id.bottom_gems, R.id.button_public_gems)
        shown.forEach { assertTrue(main.findViewById<View>(it).isShown) }
        // In this signed-out state bottom_shop must stay hidden while the other entries show.
        assertFalse(main.findViewById<View>(R.id.bottom_shop).isShown)

        // The toolbar's drawer button opens the drawer with its four entries.
        val toolbar = main.findViewById<android.view.ViewGroup>(R.id.toolbar)
        // The drawer toggle is taken as the toolbar's first ImageButton child; first() throws if
        // the toolbar has none.
        val toggle = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        assertTrue(toggle.performClick())
        // The drawer slides in as frames are drawn.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Sixty rounds of 16 ms move the looper about 960 ms on, and drawing each frame lets the
        // drawer's slide run to its end.
        repeat(60) { shadowOf(main.mainLooper).idleFor(Duration.ofMillis(16)); main.window.decorView.draw(frame) }
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer_frame).isDrawerOpen(main.findViewById<View>(R.id.drawer)))
        listOf(R.id.menu_account, R.id.menu_about, R.id.menu_contact, R.id.menu_support)
            .forEach { assertTrue(main.findViewById<View>(it).isShown) }
    }

    // S1: the main screen's wait dialog reports a cancel when the user cancels it, not when the work ends.
    @Test fun waitDialogCallsBackOnCancelOnly() {
        val main = startMain()
        var cancels = 0
        // A dismiss from code must leave the counter at 0, while the negative button must raise it
        // exactly once.
        main.showWaitDialog { cancels++ }.dismiss()
        idle()
        assertEquals(0, cancels)
        main.showWaitDialog { cancels++ }.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, cancels)
    }

    // S2: signed out, each diamond and "my gems" open the sign-in screen.
    @Test fun signedOutActionsOpenSignIn() {
        val main = startMain()
        // nextStartedActivity removes each intent it returns, so every click is checked against
        // the start it caused.
        for (id in listOf(R.id.diamond_text, R.id.diamond_url, R.id.diamond_record, R.id.diamond_image, R.id.bottom_gems)) {
            main.click(id)
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }
}
