/*
 * An Android service that holds a partial wake lock during playback and keeps a player
 * notification in step with PlayerController. Four intent actions drive it. Start takes the lock.
 * Stop releases it, cancels the notification and ends the service. The other two forward to
 * PlayerController. A listener registered in onCreate refreshes the notification on each context
 * change.
 */
package com.renrilio.momentopearl.app.player

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.ui.NotificationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class PlayerService : Service() {

  companion object {
    private const val TAG = ":PlayerService"
    /**
     * Every action string is prefixed with the package name read from App.app().
     */
    private val ACTION_PREFIX = App.app().packageName + ".playerAction."
    val ACTION_START = ACTION_PREFIX + "START"
    val ACTION_STOP = ACTION_PREFIX + "STOP"
    val ACTION_PLAY_BUTTON = ACTION_PREFIX + "PLAY_BUTTON"
    val ACTION_NOTIFICATION_REMOVED = ACTION_PREFIX + "NOTIFICATION_REMOVED"
  }

  private lateinit var mWakelock: PowerManager.WakeLock

  private fun start() {
    // The isHeld check keeps repeated START intents from stacking acquisitions on the
    // reference-counted lock.
    if (!mWakelock.isHeld) {
      mWakelock.acquire()
    }
  }

  private fun stop() {
    if (mWakelock.isHeld) {
      mWakelock.release()
    }
    mNotification?.cancel()
    stopSelf()
  }

  private fun togglePlay() {
    PlayerController.togglePause()
  }

  private fun onNotificationRemoved() {
    PlayerController.stop()
  }

  override fun onCreate() {
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
    PlayerController.addContextChangedListener(mAudioContextListener)
  }

  override fun onDestroy() {
    PlayerController.removeContextChangedListener(mAudioContextListener)
    // This releases the lock and notification even when no STOP intent arrived.
    stop()
  }

  private fun handleIntent(intent: Intent) {
    val action = intent.action
    when (action) {
      ACTION_START -> start()
      ACTION_STOP -> stop()
      ACTION_PLAY_BUTTON -> togglePlay()
      ACTION_NOTIFICATION_REMOVED -> onNotificationRemoved()
      else -> Timber.tag(TAG)
        .w("Invalid action: " + intent.action)
    }
  }

  override fun onStartCommand(intent: Intent?, defaultFlags: Int, defaultStartId: Int): Int {
    intent?.let { handleIntent(it) }
    return super.onStartCommand(intent, defaultFlags, defaultStartId)
  }

  override fun onBind(intent: Intent): IBinder? = null

  var mNotification: NotificationManager.Player? = null
  private val mAudioContextListener = object : PlayerController.OnContextChangedListener {
    override fun onAudioPositionChanged(audio: BibleAudioEntry) {}
    override fun onContextChanged(context: PlayerContext?) {
      // A cleared context hides the notification but leaves the wake lock and service running.
      if (context == null) {
        mNotification?.cancel()
      } else {
        GlobalScope.launch(Dispatchers.Main) {
          val collection = BibleManager.ensureRootLoadedFor(context.contentType)
          val audio = context.audio
          val album = audio.entry
          // Daily readings show the collection title. Bible audio prefers the parent's title and
          // falls back to the collection title when there is no parent.
          val collectionName = when (context.contentType) {
            BibleAudioEntry.ContentType.DAILY_BIBLE -> collection.title
            BibleAudioEntry.ContentType.THE_BIBLE -> album.parent?.title ?: collection.title
          }
          // The notification is created once and then reused, so later changes only update its
          // playing flag and titles.
          if (mNotification == null) {
            mNotification = NotificationManager.createPlayerUi()
          }
          mNotification!!
            .setPlaying(context.state == PlayerContext.State.PLAYING)
            .setTitles(audio.entry.title, collectionName)
            .applyChanges(this@PlayerService)
        }
      }
    }
  }
}
