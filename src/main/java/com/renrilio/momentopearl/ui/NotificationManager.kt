/*
 * Builds the player's foreground notification from a custom RemoteViews layout with a title,
 * subtitle and play/pause button. A Player is set up through setPlaying and setTitles, which only
 * change its builder and views. applyChanges then posts the result under ID_PLAYER, and cancel
 * removes it, both through the single system service reference this object holds.
 */
package com.renrilio.momentopearl.ui

import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.player.PlayerService
import com.renrilio.momentopearl.ui.bible.BibleActivity

object NotificationManager {
    const val ID_PLAYER = 1

    private val mNotificator = App.app().getSystemService(Context.NOTIFICATION_SERVICE)
        as android.app.NotificationManager

    fun createPlayerUi() = Player()

    class Player {
        // Must stay declared above mBuilder, because initializers run in order and the builder's
        // apply block reads mViews.
        private val mViews = RemoteViews(App.app().packageName, R.layout.view_notification_player)
        // Below Android O no channel is created, since NotificationChannel needs API 26. From O
        // on, the "player" channel is registered at minimum importance before the builder uses its
        // id.
        private val mBuilder = NotificationCompat.Builder(App.app(),
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                ""
            else
                "player".also {
                    val channel = NotificationChannel(it, "Bible player",
                        android.app.NotificationManager.IMPORTANCE_MIN)
                    mNotificator.createNotificationChannel(channel)
                })
            .apply {
                setContent(mViews)
                // Tapping the notification opens BibleActivity with its parent stack rebuilt, so
                // Back walks up that hierarchy.
                setContentIntent(TaskStackBuilder.create(App.app()).run {
                    addNextIntentWithParentStack(Intent(App.app(), BibleActivity::class.java))
                    getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                })
                // Both service intents use request code 0, yet they stay distinct PendingIntents
                // because their actions differ.
                mViews.setOnClickPendingIntent(R.id.notification_play_button,
                    Intent(App.app(), PlayerService::class.java)
                        .setAction(PlayerService.ACTION_PLAY_BUTTON)
                        .let { PendingIntent.getService(App.app(), 0, it, 0) })
                setDeleteIntent(
                    Intent(App.app(), PlayerService::class.java)
                        .setAction(PlayerService.ACTION_NOTIFICATION_REMOVED)
                        .let { PendingIntent.getService(App.app(), 0, it, 0) })
            }

        // Chainable; nothing changes on screen until applyChanges runs.
        fun setPlaying(playing: Boolean) = apply {
            mViews.setImageViewResource(
                R.id.notification_play_button,
                if (playing)
                    R.drawable.ic_notification_button_pause
                else
                    R.drawable.ic_notification_button_play
            )
            mBuilder.setSmallIcon(
                if (playing)
                    R.drawable.ic_notification_play
                else
                    R.drawable.ic_notification_paused
            )
        }

        fun setTitles(title: String, subtitle: String) = apply {
            mBuilder
                .setContentTitle(title)
                .setContentText(subtitle)
            mViews.setTextViewText(R.id.notification_title, title)
            mViews.setTextViewText(R.id.notification_subtitle, subtitle)
        }

        fun applyChanges(service: Service) {
            // Builds a fresh notification from the current builder on each call; reusing ID_PLAYER
            // replaces the one already shown instead of adding another.
            service.startForeground(ID_PLAYER, mBuilder.build())
        }

        fun cancel() {
            mNotificator.cancel(ID_PLAYER)
        }
    }
}
