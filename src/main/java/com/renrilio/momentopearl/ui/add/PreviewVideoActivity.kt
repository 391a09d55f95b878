/*
 * Plays back the recorded video from the "file" extra and lets the user name it before upload. The
 * result is tagged as a video. An embedded playback controller reads the cached copy of the file,
 * sizes the surface to the anchor view's height and resumes as soon as it is prepared. Its link
 * forwards progress and playing info to VideoControls. The controls are created and the controller
 * attached in a coroutine behind a wait dialog, and the controller is detached in onDestroy.
 */
package com.renrilio.momentopearl.ui.add

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.BaseVideoPlaybackController
import com.renrilio.momentopearl.data.model.BasePlayerEntry
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.VideoControls
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.coroutines.launch

/**
 * 准备视频进行预览的界面
 */
class PreviewVideoActivity : BaseAddRecordActivity() {
    override val mContentResId: Int = R.layout.activity_preview_video
    override val mDefaultNameRes: Int = R.string.record_photo_default_video_name

    /**
     * Null until the coroutine in onCreate creates it. The link callbacks use !! and so assume it
     * already exists.
     */
    private var mVideoControls: VideoControls? = null

    // 视频播放控制器
    private val mVideoController: BaseVideoPlaybackController =
        object : BaseVideoPlaybackController() {
            // One entry is reused for every createAudioEntry call.
            private val entry: BasePlayerEntry = BasePlayerEntry()

            override suspend fun createAudioEntry(): BasePlayerEntry {
                return entry
            }

            override fun getDataSource(): String {
                // Playback reads the path from Util.cachedFile(mFileName), not mFileName itself.
                return Util.cachedFile(mFileName!!).absolutePath
            }

            override fun measureVideoSurface(surface: SurfaceView, player: MediaPlayer) {
                Util.adjustVideoSurface(surface, player, findViewById<View>(R.id.measurementAnchor).height)
            }

            // Playback starts as soon as the player is prepared, with no tap needed.
            override fun onPrepared() {
                resume()
            }
        }
    private val mVideoControllerLink = object : BaseVideoPlaybackController.IView {
        override val activity
            get() = this@PreviewVideoActivity

        override fun showProgress(show: Boolean) {
           mVideoControls!!.showProgress(show)
        }

        // Fullscreen requests are ignored on this screen.
        override fun switchFullscreen(fullscreen: Boolean) {}

        override fun updatePlayingInfo(info: BaseVideoPlaybackController.PlayingInfo) {
            mVideoControls!!.update(info)
        }
    }

    override fun setupInputForm() {
        super.setupInputForm()
        findViewById<TextView>(R.id.hint_message).setText(R.string.record_photo_name_video_hint)
    }

    override fun finalizeResult(result: Intent) {
        result.putExtra("type", RecordType.VIDEO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, because the base setup and the upload rely on it. A missing
        // value closes the screen.
        mFileName = intent.extras?.get("file") as? String
        if (mFileName == null) {
            finish()
            return
        }

        super.onCreate(savedInstanceState)

        val waitDialog = showWaitDialog()
        launch {
            // 初始化播放控制器
            mVideoControls = VideoControls(findViewById<LinearLayout>(R.id.player_control_frame), mVideoController)
            mVideoController.attach(mVideoControllerLink)

            waitDialog.dismiss()
        }
    }

    override fun onDestroy() {
        // The base runs first, so its controllers are detached and the cancel hook has run before
        // the player is released.
        super.onDestroy()
        // Releases the player, which would otherwise keep playing after the screen is gone.
        mVideoController.detach()
    }
}
