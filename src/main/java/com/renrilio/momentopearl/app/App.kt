/*
 * Registers the Application as a process-wide singleton when it is constructed, so companion
 * accessors can reach a lazily built ObjectBox store and an optional debug helper. Startup plants
 * the logger, starts push notifications and the Facebook SDK, then deletes temp files on a
 * background coroutine. Subclasses may override logger setup and debug helper creation.
 */
package com.renrilio.momentopearl.app

import android.app.Application
import com.facebook.FacebookSdk
import com.renrilio.data.MyObjectBox
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.debug.CrashReportingTree
import com.renrilio.momentopearl.app.debug.DebugHelper
import com.renrilio.momentopearl.util.Util
import com.pusher.pushnotifications.PushNotifications
import io.objectbox.BoxStore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

open class App : Application()
{
    companion object
    {
        private lateinit var sInstance : App

        fun app() = sInstance

        fun objectBox() = sInstance.mObjectBoxStore
        fun debug() = sInstance.mDebugHelper
    }

    init
    {
        // Assigned in the constructor, so the accessors work even before onCreate runs; reading
        // them before the Application exists throws.
        sInstance = this
    }

    private val mObjectBoxStore : BoxStore by lazy {
        MyObjectBox.builder()
            .androidContext(this)
            .name("entities")
            .build()
    }

    private var mDebugHelper : DebugHelper? = null

    open protected fun setupLoggers()
    {
        val tree = CrashReportingTree()

        Timber.plant(tree)
    }

    override fun onCreate()
    {
        super.onCreate()

        setupLoggers()

        mDebugHelper = createDebugHelper()

        PushNotifications.start(this, getString(R.string.pusher_id))

        FacebookSdk.sdkInitialize(this)

        GlobalScope.launch {
            Util.deleteTempFiles()
        }
    }

    /**
     * This base returns null, so debug() yields null unless a subclass overrides this.
     */
    open protected fun createDebugHelper() : DebugHelper? = null
}
