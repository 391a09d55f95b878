/*
 * Main screen that wires drawer entries, four creation buttons and a bottom menu to a
 * MainController, and sends most of those actions through a sign-in check first. In onCreate the
 * activity attaches an IView object, which gives the controller the activity and a single wait
 * dialog it can show and hide. It detaches that object in onDestroy. Detected tags, debug NFC
 * emulation and new intents are all turned into calls to the controller's detect methods, which
 * decide what each intent carries.
 */
package com.renrilio.momentopearl.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.ActionBarDrawerToggle
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.controller.MainController
import com.renrilio.momentopearl.ui.base.BackPressInterceptor
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.gemlist.GemListActivity
import com.renrilio.momentopearl.ui.gemlist.PublicGemListActivity
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.safeDismiss
import com.renrilio.momentopearl.util.showIf
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    override val mContentResId = R.layout.activity_main
    val mController = MainController()

    // Progress state lives only in mDialog: a non-null value means a wait dialog is being tracked.
    private val mMainControllerLink = object : MainController.IView {
        override val activity get() = this@MainActivity
        var mDialog: AlertDialog? = null
        override fun isInProgress(): Boolean {
            return mDialog != null
        }
        override fun showProgress(messageRes: Int) {
            // The cancel callback clears mDialog, so isInProgress() turns false when the user
            // cancels the dialog, not only through hideProgress().
            mDialog = this@MainActivity.showWaitDialog(messageRes) { mDialog = null }
        }
        // Dismisses whatever dialog is held and clears the reference, so isInProgress() reports
        // false until the next showProgress.
        override fun hideProgress() {
            mDialog.safeDismiss()
            mDialog = null
        }
    }

    // Consumes the back press only when an open drawer was just closed; with the drawer shut it
    // returns false and leaves the press unhandled here.
    private val backPressInterceptor = object : BackPressInterceptor {
        override fun intercept(interceptor: BackPressInterceptor): Boolean {
            return closeDrawer()
        }
    }

    // When not authorized the callback is dropped and signin() runs instead, so the user must
    // repeat the action after signing in.
    private fun checkAuthorized(callback: () -> Unit) {
        if (mController.authorized) callback() else mController.signin()
    }

    // apply returns the isDrawerOpen result, so the call reports whether the drawer was open: open
    // gives closeDrawers() and true, closed gives false with no change.
    private fun closeDrawer() = drawer_frame.isDrawerOpen(drawer).apply {
        if (this) drawer_frame.closeDrawers() }

    private fun setupDrawer() {
        val toggle = ActionBarDrawerToggle(this, drawer_frame, mToolbar, 0, 0).apply {
            isDrawerIndicatorEnabled = true
        }
        drawer_frame.addDrawerListener(toggle)
        // syncState is deferred through Util.runUiLater instead of being called directly during
        // setup.
        Util.runUiLater { toggle.syncState() }
        // Support, contact and about entries are visible and clickable only when their boolean
        // resource is true, while the account entry always gets a listener.
        menu_support.run {
            val enabled = resources.getBoolean(R.bool.enable_drawer_support)
            showIf(enabled)
            if (enabled) setOnClickListener(onClick {
                closeDrawer()
                startActivity(Intent(this@MainActivity, SupportActivity::class.java))
            })
        }
        menu_contact.run {
            val enabled = resources.getBoolean(R.bool.enable_drawer_contacts)
            showIf(enabled)
            if (enabled) setOnClickListener(onClick {
                closeDrawer()
                startActivity(Intent(this@MainActivity, ContactActivity::class.java))
            })
        }
        menu_account.setOnClickListener(onClick {
            closeDrawer()
            mController.showAccount()
        })
        menu_about.run {
            val enabled = resources.getBoolean(R.bool.enable_drawer_about)
            showIf(enabled)
            if (enabled) setOnClickListener(onClick {
                closeDrawer()
                startActivity(Intent(this@MainActivity, AboutActivity::class.java))
            })
        }

        // Paired with removeBackPressInterceptor in onDestroy.
        addBackPressInterceptor(backPressInterceptor)
    }

    private fun setupDiamonds() {
        // Every creation button is wrapped in checkAuthorized, so an unauthorized tap starts
        // sign-in instead of creating anything.
        diamond_text.setOnClickListener(onClick {
            checkAuthorized { mController.makeText(false) }
        })
        diamond_url.setOnClickListener(onClick {
            checkAuthorized { mController.makeUrl() }
        })
        diamond_record.setOnClickListener(onClick {
            checkAuthorized { mController.makeAudio() }
        })
        diamond_image.setOnClickListener(onClick {
            checkAuthorized { mController.makePhoto() }
        })
    }

    private fun setupBottomMenu() {
        bottom_gems.setOnClickListener(onClick {
            checkAuthorized { startActivity(Intent(this, GemListActivity::class.java)) }
        })
        button_public_gems.setOnClickListener(onClick {
            checkAuthorized { startActivity(Intent(this, PublicGemListActivity::class.java)) }
        })
        // The shop button opens a URL from resources without an authorization check; when disabled
        // it is hidden and gets no listener.
        if (resources.getBoolean(R.bool.enable_main_shop))
            bottom_shop.setOnClickListener(onClick {
                Util.openUrl(this, getString(R.string.url_shop))
            })
        else bottom_shop.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupDrawer()
        setupDiamonds()
        setupBottomMenu()
        setTitle(R.string.main_title)

        // Attached after all views are wired, giving the controller this activity's link object
        // for progress and activity access.
        mController.attach(mMainControllerLink)

        // The debug drawer is added only when App.debug() is non-null; an "EMULATE NFC" command
        // puts its argument in the same "tag ID" extra that onTagDetected uses.
        App.debug()?.apply {
            insertDrawer(this@MainActivity) { command, arg ->
                if (command == "EMULATE NFC")
                    mController.detectTagId(Intent().putExtra("tag ID", arg))
            }
        }
    }

    override fun onTagDetected(tagId: String) {
        val intent = Intent().putExtra("tag ID", tagId)
        mController.detectTagId(intent)
    }

    // Each new intent goes to all five detectors in this order, and each checks the same intent
    // for its own kind of payload.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mController.detectShareIntent(intent)
        mController.detectTagId(intent)
        mController.detectConfirmationCode(intent)
        mController.detectPasswordResetCode(intent)
        mController.detectPush(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        mController.detach()

        removeBackPressInterceptor(backPressInterceptor)
    }
}
