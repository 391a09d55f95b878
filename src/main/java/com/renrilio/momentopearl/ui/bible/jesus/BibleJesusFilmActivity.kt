/*
 * Shows the film screen and lets the shared BibleJesusPlayerController singleton drive it.
 * onCreate builds the VideoControls over the controller. onStart attaches a view link and onStop
 * detaches it, so controller callbacks reach this activity only while it is visible. Through that
 * link the controller toggles progress, switches orientation for fullscreen and pushes playing
 * info into the controls.
 */
package com.renrilio.momentopearl.ui.bible.jesus

import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.BaseVideoPlaybackController
import com.renrilio.momentopearl.ui.VideoControls
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.linkify
import kotlinx.android.synthetic.main.activity_bible_jesus_film.*

class BibleJesusFilmActivity : BaseActivity() {
	override val mContentResId = R.layout.activity_bible_jesus_film
	private lateinit var mControls: VideoControls
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// The volume keys adjust the music stream while this screen is in front.
		volumeControlStream = AudioManager.STREAM_MUSIC
		
		player_url?.typeface = Util.customFont
		player_url?.linkify(0) {
			Util.openUrl(this, getString(R.string.bible_jesus_promo_url))
		}
		mControls = VideoControls(player_control_frame, BibleJesusPlayerController)
		Config.setLastBibleEntry("jesusfilm", "")
	}
	
	override fun onStart() {
		super.onStart()
		// mControls was created in onCreate, so the link's callbacks can use it safely from this
		// point.
		BibleJesusPlayerController.attach(mControllerLink)
	}
	
	override fun onStop() {
		super.onStop()
		// The argument is false when the stop comes from a configuration change such as rotation,
		// and true when the activity is really leaving.
		BibleJesusPlayerController.detach(!isChangingConfigurations)
	}
	
	override fun onBackPressed() {
		// The default back handling runs only when the controller returns true, so the controller
		// can take the back press itself.
		if(BibleJesusPlayerController.onBackPressed())
			super.onBackPressed()
	}
	
	private val mControllerLink = object: BaseVideoPlaybackController.IView {
		override val activity
			get() = this@BibleJesusFilmActivity

		override fun showProgress(show: Boolean) {
			mControls.showProgress(show)
		}

		override fun switchFullscreen(fullscreen: Boolean) {
			// Fullscreen forces landscape. Leaving fullscreen forces portrait first.
			requestedOrientation = if(!fullscreen) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
			// Unlock rotation again once portrait has been applied
			if(!fullscreen)
				Util.runUiLater {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
				}
		}

		override fun updatePlayingInfo(info: BaseVideoPlaybackController.PlayingInfo) {
			mControls.update(info)
		}
	}
}
