/*
 * Shows the app version and three embedded YouTube players, each taking its video id from its
 * view's tag. Each player is initialized in onCreate, cues its video once ready, and pauses the
 * other two when it starts playing. All three are paused in onPause and released in onDestroy.
 * forEachPlayer is the single list of players, so a player added there takes part in every one of
 * these steps.
 */
package com.renrilio.momentopearl.ui

import android.os.Bundle
import com.renrilio.momentopearl.BuildConfig
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView
import kotlinx.android.synthetic.main.activity_support.*

class SupportActivity : BaseActivity() {
    override val mContentResId = R.layout.activity_support

    // Visits the three views in the same fixed order on every call.
    private fun forEachPlayer(proc: (YouTubePlayerView) -> Unit) {
        proc(video_introduce)
        proc(video_using_app)
        proc(video_using_bible)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fills one string resource with the version name, version code and git hash from the
        // build configuration.
        version.text = getString(R.string.support_version,
            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.GIT_HASH)

        forEachPlayer { playerView ->
            playerView.initialize(true, object: YouTubePlayerInitListener {
                override fun onInitSuccess(player: YouTubePlayer) {
                    player.addListener(object: AbstractYouTubePlayerListener() {

                        // the video id is stored in the view's tag
                        override fun onReady() {
                            // Cueing at 0f loads the video at its start without playing it.
                            player.cueVideo(playerView.tag as String, 0f)
                        }

                        // when one player starts, pause all the others
                        override fun onStateChange(state: Int) {
                            if (state == 1) {
                                forEachPlayer { otherPlayer ->
                                    if (otherPlayer !== playerView) {
                                        otherPlayer.youTubePlayer.pause()
                                    }
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        forEachPlayer { it.release() }
    }

    override fun onPause() {
        super.onPause()
        forEachPlayer { it.youTubePlayer.pause() }
    }
}
