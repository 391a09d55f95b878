/*
 * Plays Bible audio through one MediaPlayer at a time and keeps the current entry's position in
 * sync with listeners and storage. play() loads the content root, saves the outgoing entry and
 * calls prepare(), which builds a fresh player in sPlayer, sets a BUFFERING context and starts
 * asynchronous preparation. The prepared callback then applies any pending seek, saves the entry,
 * starts playback and starts PlayerService. While playing, a self-rescheduling tick copies the
 * player position into the entry and notifies listeners on whole-second changes. sPlayer,
 * sPrepared and sContext are shared by every callback, and a null sContext means stopped.
 */
package com.renrilio.momentopearl.app.player

import android.content.Intent
import android.media.MediaPlayer
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Listeners
import com.renrilio.momentopearl.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object PlayerController {
    /**
     * Tick interval in ms; listeners are notified only when the whole second changes, so at this
     * rate each second is reported about once.
     */
    private const val DELAY_TICK = 500L
    /**
     * Fifteen seconds in milliseconds, the step used by seekBack and seekForward.
     */
    private const val SEEK_DELTA = 15 * 1000
    /**
     * After a seek completes, saving waits this long; a later seek cancels and reschedules it, so
     * seeks at 0 s and 1 s give a single save at about 4 s.
     */
    private const val DELAY_SAVE_AUDIO_ENTRY = 3000L
    /**
     * Set true only by the prepared callback of the current player; cleared on release and when
     * prepare() gets an empty stream URL.
     */
    private var sPrepared: Boolean = false
        set(value) {
            field = value
            // A pending seek makes no sense once the player is no longer prepared
            if (!value) {
                sSeekAfterPrepare = 0
            }
        }
    /**
     * Position requested through seekTo before preparation, applied by the prepared callback; 0
     * means no pending seek, so a pending seek to 0 is indistinguishable from none.
     */
    private var sSeekAfterPrepare: Int = 0
    private lateinit var sPlayer: MediaPlayer
    /**
     * Stored in whole seconds, not milliseconds.
     */
    private var sLastNotifiedPosition = 0
    private var sContext: PlayerContext? = null
    private val sListeners = Listeners<OnContextChangedListener>()

    /**
     * Unconfined starts the coroutine in the calling thread, so when pause() or stop() call run()
     * directly, saveAudioEntry reads sContext before those methods change it.
     */
    private val sSaveAudioEntryProc = Runnable {
        GlobalScope.launch(Dispatchers.Unconfined) {
            saveAudioEntry()
        }
    }

    private val sOnPlayerSeekCompleteListener = MediaPlayer.OnSeekCompleteListener {
        Util.cancelUiTask(sSaveAudioEntryProc)
        Util.runUiLater(DELAY_SAVE_AUDIO_ENTRY, sSaveAudioEntryProc)
    }

    /**
     * Callbacks from a player replaced by a later prepare() fail the identity check and that
     * player is released. The pending seek is copied into audio.played before seekAndPlay, so
     * seekTo(60000) made while buffering starts playback at 60000.
     */
    private val sOnPlayerPrepareCompleteListener = MediaPlayer.OnPreparedListener { player ->
        if (player != sPlayer) {
            player.releasePlayer()
            return@OnPreparedListener
        }
        sPrepared = true
        val context = sContext ?: return@OnPreparedListener

        GlobalScope.launch(Dispatchers.Main) {
            // Update duration when AudioEntry is plain.
            if (context.audio.duration == 0) {
                context.audio.duration = sPlayer.duration
            }

            // The time we should start play from, when track is changed
            if (sSeekAfterPrepare > 0) {
                context.audio.played = sSeekAfterPrepare
                sSeekAfterPrepare = 0
            }
            context.apply {
                // Saving before playing stores the filled-in duration and applied seek position.
                saveAudioEntry()
                seekAndPlay(audio.played)

                App.app().startService(
                    Intent(App.app(), PlayerService::class.java)
                        .setAction(PlayerService.ACTION_START)
                )
            }
        }
    }

    /**
     * pause() records the final position and sets PAUSED before playNext() may replace the
     * context.
     */
    private val sOnPlayerCompletionListener = MediaPlayer.OnCompletionListener { player ->
        if (player == sPlayer) {
            GlobalScope.launch(Dispatchers.Main) {
                saveAudioEntry()
                pause()
                notifyPositionChanged()
                playNext()
            }
        } else {
            player.releasePlayer()
        }
    }

    /**
     * Only an error on the current player stops playback; false leaves the error reported as
     * unhandled.
     */
    private val sOnPlayerErrorListener = MediaPlayer.OnErrorListener { player, _, _ ->
        if (player == sPlayer) {
            stop()
        }
        false
    }

    private fun MediaPlayer.releasePlayer() {
        release()
    }

    /**
     * Used before every new player is created, so PlayerService gets ACTION_STOP here and
     * ACTION_START again once the next player is prepared; clearing sPrepared also drops any
     * pending seek.
     */
    private fun releasePlayer() {
        if (::sPlayer.isInitialized) sPlayer.releasePlayer()
        sPrepared = false
        App.app().startService(
            Intent(App.app(), PlayerService::class.java)
                .setAction(PlayerService.ACTION_STOP)
        )
    }

    /**
     * All players share the same listener objects, which tell the current player apart from stale
     * ones by comparing with sPlayer.
     */
    private fun newPlayer(): MediaPlayer {
        releasePlayer()
        return MediaPlayer().apply {
            setOnSeekCompleteListener(sOnPlayerSeekCompleteListener)
            setOnPreparedListener(sOnPlayerPrepareCompleteListener)
            setOnCompletionListener(sOnPlayerCompletionListener)
            setOnErrorListener(sOnPlayerErrorListener)
        }
    }

    /**
     * PlayFrom.Start makes the following entry begin at position 0 rather than its saved position.
     */
    private fun playNext() {
        // only auto play the next item within THE_BIBLE
        if (sContext?.contentType != BibleAudioEntry.ContentType.THE_BIBLE) {
            return
        }
        val currentContent = sContext?.audio?.entry ?: return
        val type = sContext?.contentType ?: return
        val nextContent = BibleManager.getNextEntry(currentContent, type)
        nextContent?.also { play(it, type, PlayFrom.Start) }
    }

    /**
     * With an empty stream URL nothing else changes, including the existing context. reset zeroes
     * the saved position before the context is built from it.
     */
    private fun prepare(entry: BibleEntry, contentType: BibleAudioEntry.ContentType, reset: Boolean = false) {
        val streamUrl = entry.streamUrl
        if (streamUrl.isEmpty()) {
            sPrepared = false
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            val audio = BibleManager.getAudioEntry(entry)
            if (reset) {
                // Play from the beginning
                audio.played = 0
            }

            sContext = PlayerContext(audio, contentType, PlayerContext.State.BUFFERING)
            notifyContextChanged()
            try {
                // sPlayer is assigned before prepareAsync so the prepared callback's identity
                // check matches this player.
                sPlayer = newPlayer()
                sPlayer.setDataSource(streamUrl)
                sPlayer.prepareAsync()
            } catch (e: Exception) {
                // A source that cannot be set or prepared stops playback, so listeners see it end
                stop()
            }
        }
    }

    /**
     * Cancelling first keeps at most one tick pending.
     */
    private fun scheduleChronometer() {
        stopChronometer()
        Util.runUiLater(DELAY_TICK, sChronometerProc)
    }

    private fun stopChronometer() = Util.cancelUiTask(sChronometerProc)

    /**
     * Stops rescheduling once sContext is null. Example: last notified second 12, readings of
     * 12900 ms give no notification, 13400 ms does.
     */
    private val sChronometerProc = Runnable {
        sContext?.apply {
            audio.played = sPlayer.currentPosition
            if (shouldNotifyPositionChanged(audio.played)) {
                notifyPositionChanged()
            }
            scheduleChronometer()
        }
    }


    private suspend fun saveAudioEntry() {
        sContext?.audio?.also {
            BibleManager.saveAudioEntry(it)
        }
    }

    /**
     * Stops the tick without restarting it; only resume() restarts it, so a paused player stays
     * silent to listeners.
     */
    private fun seekInternal(seek: Int) {
        if (!sPrepared) {
            return
        }
        stopChronometer()

        sContext?.audio?.played = seek
        sPlayer.seekTo(seek)
        notifyPositionChanged()
    }

    private fun seekAndPlay(seek: Int) {
        if (!sPrepared) {
            return
        }
        seekInternal(seek)
        resume()
    }

    /**
     * While paused the seek is applied without resuming playback.
     */
    fun seekTo(seek: Int) {
        if (!sPrepared) {
            sSeekAfterPrepare = seek
            return
        }
        seekInternal(seek)
        if (isPlaying) {
            resume()
        }
    }

    /**
     * Compares whole seconds, e.g. 12999 ms and 12000 ms both give 12.
     */
    private fun shouldNotifyPositionChanged(newPosition: Int): Boolean {
        return newPosition / 1000 != sLastNotifiedPosition
    }

    private fun setLastNotifiedPosition(position: Int) {
        sLastNotifiedPosition = position / 1000
    }

    private fun notifyContextChanged() {
        sListeners.notify { it.onContextChanged(sContext) }
    }

    private fun notifyPositionChanged() {
        sContext?.audio?.also { audio ->
            sListeners.notify { it.onAudioPositionChanged(audio) }
            setLastNotifiedPosition(audio.played)
        }
    }

    val state: PlayerContext.State get() = sContext?.state ?: PlayerContext.State.STOPPED

    val contentType: BibleAudioEntry.ContentType? get() = sContext?.contentType

    val isPlaying: Boolean get() = state == PlayerContext.State.PLAYING

    val isBuffering: Boolean get() = state == PlayerContext.State.BUFFERING

    private val isStopped: Boolean get() = state == PlayerContext.State.STOPPED

    /**
     * Saved keeps the stored position, Start resets it to 0, StartIfTheSame restarts the current
     * entry in place when paths match and otherwise behaves like Saved.
     */
    enum class PlayFrom { Saved, Start, StartIfTheSame }

    /**
     * Play new content.
     *
     * @param entry Content to play.
     * @param playFrom Where to start playback from.
     */
    fun play(
        entry: BibleEntry,
        contentType: BibleAudioEntry.ContentType,
        playFrom: PlayFrom = PlayFrom.Saved
    ) {
        // When current content is currently playing we leave it intact till any action does by user.
        val isSameEntry = sContext?.audio?.path == entry.path
        // Same entry, Saved, already playing: nothing to do.
        if (isSameEntry && playFrom == PlayFrom.Saved && isPlaying) return

        stopChronometer()
        // A new track must not inherit a seek requested for the previous one.
        sSeekAfterPrepare = 0

        // Reuses the existing player; seekAndPlay does nothing if it is not prepared.
        if (isSameEntry && playFrom == PlayFrom.StartIfTheSame) {
            seekAndPlay(0)
            return
        }

        if (sContext?.contentType != contentType) {
            // Stop current context as it's has not the content type being played right now
            stop()
        }

        // saveAudioEntry runs while sContext still holds the outgoing entry, before prepare()
        // replaces it; the last entry path is then stored per content type.
        GlobalScope.launch(Dispatchers.Main) {
            BibleManager.ensureRootLoadedFor(contentType)

            saveAudioEntry()
            prepare(entry, contentType, playFrom == PlayFrom.Start)
            Config.setLastBibleEntry(contentType.internalName, entry.path)
        }
    }

    /**
     * The position is read and saving starts before the player pauses and the state becomes
     * PAUSED.
     */
    private fun pause() {
        if (!isPlaying) return
        stopChronometer()
        sContext?.audio?.played = sPlayer.currentPosition
        sSaveAudioEntryProc.run()
        sContext?.state = PlayerContext.State.PAUSED
        sPlayer.pause()
        notifyContextChanged()
    }

    /**
     * Does not check sPrepared; its callers do.
     */
    private fun resume() {
        sPlayer.start()
        sContext?.state = PlayerContext.State.PLAYING
        notifyContextChanged()
        notifyPositionChanged()
        scheduleChronometer()
    }

    fun togglePause() {
        if (!sPrepared) return
        if (isPlaying) pause() else resume()
    }

    fun seekBack() {
        if (!sPrepared) return
        sContext?.also {
            // Example: played 10000 gives -5000, clamped to 0.
            seekTo(it.audio.run { played - SEEK_DELTA }.coerceAtLeast(0))
        }
    }

    fun seekForward() {
        if (!sPrepared) return
        sContext?.also {
            // Clamped to the duration the prepared callback filled in when the entry had none.
            seekTo(it.audio.run { played + SEEK_DELTA }.coerceAtMost(it.audio.duration))
        }
    }

    /**
     * Saving runs before sContext is cleared because saveAudioEntry reads the entry from sContext.
     */
    fun stop() {
        if (isStopped) return
        stopChronometer()
        // Saves the position the tick last read: the player's own may be invalid after an error.
        sSaveAudioEntryProc.run()
        releasePlayer()
        sContext = null
        notifyContextChanged()
    }

    /**
     * The immediate callback lets a new listener sync with the current context, or null when
     * stopped.
     */
    fun addContextChangedListener(listener: OnContextChangedListener) {
        sListeners.register(listener)
        listener.onContextChanged(sContext)
    }

    fun removeContextChangedListener(listener: OnContextChangedListener) {
        sListeners.unregister(listener)
    }

    /**
     * onContextChanged receives null when playback stops; onAudioPositionChanged carries the entry
     * whose played field holds the position.
     */
    interface OnContextChangedListener {
        fun onContextChanged(context: PlayerContext?)
        fun onAudioPositionChanged(audio: BibleAudioEntry)
    }
}
