/*
 * Base activity that sets the content view, wires up an optional toolbar, and owns a main-thread
 * coroutine scope that is cancelled in onDestroy. NFC tags are handled only between onStart and
 * onStop. Each back press goes through a stack of interceptors before reaching the platform.
 * Result-returning launches go through sarManager, which gets first claim on each activity result.
 * A permission check stores a single pending continuation, which onRequestPermissionsResult
 * invokes and then clears.
 */
package com.renrilio.momentopearl.ui.base

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.Tag
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.BaseController
import com.renrilio.momentopearl.app.controller.NfcAwareController
import com.renrilio.momentopearl.ui.widget.Toolbar
import com.renrilio.momentopearl.util.SarManager
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.extractGemId
import com.renrilio.momentopearl.util.routeDetectedTag
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Only one request can be pending, so a second checkPermissions call before the result arrives
     * replaces this callback.
     */
    private var afterPermissionCheckedContinuation: ((isGranted: Boolean) -> Unit)? = null
    private var currentRequestedPermissions: Array<String>? = null
    protected var mToolbar: Toolbar? = null; private set

    protected abstract val mContentResId: Int

    /**
     * Because this is a SupervisorJob, a failing child coroutine does not cancel its siblings;
     * onDestroy cancels all of them.
     */
    private val mRootJob: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + mRootJob

    val sarManager = SarManager(this)

    private val mNfcController = NfcAwareController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mContentResId)

        // The toolbar is optional: only layouts that contain R.id.toolbar get a support action bar
        // with the up arrow.
        findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            mToolbar = toolbar
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mRootJob.cancel()
        sarManager.dropAll()
    }

    override fun onStart() {
        super.onStart()

        // This is attached here and detached in onStop, so tags are delivered only while the
        // activity is started.
        mNfcController.attach(object : NfcAwareController.IView {
            override val activity: BaseActivity get() = this@BaseActivity

            override fun onNdefDetected(tag: Tag) {
                // A tag for which extractGemId returns null is ignored.
                tag.extractGemId()?.let { tagId ->
                    Util.runUi{onTagDetected(tagId)}
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()

        mNfcController.detach()
    }

    protected open fun onTagDetected(tagId: String) {
        routeDetectedTag(tagId)
    }

    protected open fun onUpPressed() {
        onBackPressed()
    }

    // Most recently added interceptors are asked first
    private val backPressInterceptors: ArrayDeque<BackPressInterceptor> = ArrayDeque<BackPressInterceptor>()

    fun addBackPressInterceptor(interceptor: BackPressInterceptor) {
        // Adding to the front makes the newest interceptor the first one asked. Adding the same
        // instance twice stores it twice, and removal takes out only the first occurrence.
        backPressInterceptors.addFirst(interceptor)
    }

    fun removeBackPressInterceptor(interceptor: BackPressInterceptor): Boolean =
        backPressInterceptors.remove(interceptor)

    override fun onBackPressed() {
        // The loop runs over a copy, so an interceptor may add or remove interceptors during its
        // call without affecting this pass.
        for (interceptor in ArrayList(backPressInterceptors)) {
            // The first interceptor that returns true ends the back press. onBackPressConfirmed
            // and the platform handling run only if none of them intercept.
            if (interceptor.intercept(interceptor)) {
                return
            }
        }

        onBackPressConfirmed()

        super.onBackPressed()
    }

    protected open fun onBackPressConfirmed() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // By default onUpPressed calls onBackPressed, so the toolbar's up arrow also goes
            // through the interceptors.
            android.R.id.home -> { onUpPressed(); true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    inline fun <reified A : Activity> startActivity() {
        val intent = Intent(this, A::class.java)
        startActivity(intent)
    }

    fun startForResult(activityClass: Class<*>, args: Map<String, Any?>? = null , callback: (Int, Intent?) -> Unit): Boolean = sarManager.start(activityClass, args, callback)

    inline fun <reified A : Activity> startForResult(args: Map<String, Any?>? = null, noinline callback: (Int, Intent?) -> Unit): Boolean = sarManager.start(A::class.java, args, callback)

    fun startForResult(intent: Intent, callback: (Int, Intent?) -> Unit): Boolean = sarManager.start(intent, callback)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that sarManager does not claim fall through to the platform handling.
        if (!sarManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun checkPermissions(permissions: Array<String>, proc: (isGranted: Boolean) -> Unit) {

        // An empty permissions array passes all(), so proc(true) runs at once without a request.
        val isAll = permissions.all{ ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        if (isAll) {
            proc(true)
            return
        } else {
            currentRequestedPermissions = permissions
            afterPermissionCheckedContinuation = proc
            // The request code is fixed at 1, and onRequestPermissionsResult does not compare it.
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val currentRequestedPermissions = currentRequestedPermissions
        if (currentRequestedPermissions != null) {
            // Permission is granted only when every requested permission has a result and all
            // results are granted. For example, two requested permissions with results [GRANTED,
            // DENIED] give false, and so does an empty result array.
            val isGranted = (grantResults.size == currentRequestedPermissions.size) && grantResults.all{ it == PackageManager.PERMISSION_GRANTED}
            afterPermissionCheckedContinuation?.invoke(isGranted)

            this.currentRequestedPermissions = null
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        // The continuation is cleared even when no request was pending, so a stale callback never
        // runs twice.
        afterPermissionCheckedContinuation = null
    }

    fun finishOk(resultBuilder: ((intent: Intent) -> Unit)? = null) {
        // Without a builder, the intent is null and the result carries no data.
        val intent = resultBuilder?.let { builder -> Intent().also{ builder(it) } }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun finishOk(key: String, value: String?) {
        finishOk { it.putExtra(key, value) }
    }
}
