/*
 * Shows the Bible menu, whose three items use the custom font and report taps to the owner's
 * menuItemSelected, and on early visits plays a promo video from the app assets. onViewCreated
 * schedules setupPlayer one second later unless Config marks the promo as seen, and onDestroyView
 * cancels that task. setupPlayer does nothing while the player controller is playing, and
 * otherwise shows the surface and waits for it to exist before creating the MediaPlayer. Once
 * prepared, the surface is sized, grown from zero height over 500 ms, playback starts and the
 * promo is marked seen; destroying the surface cancels the animation and releases the player.
 */
package com.renrilio.momentopearl.ui.bible

import android.animation.ValueAnimator
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.player.PlayerController
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show
import kotlinx.android.synthetic.main.fragment_bible_menu.*

class BibleMenuFragment : BaseBibleFragment<BibleMenuFragmentOwner>() {
    override val mContentViewId: Int = R.layout.fragment_bible_menu
    override val mTitleResId: Int = R.string.bible_menu_title

    // Created in surfaceCreated and released when the surface is destroyed or setup throws.
    private var mPlayer: MediaPlayer? = null

    private fun setupPlayer() {
        if (PlayerController.isPlaying) {
            return
        }
        show(menu_jesus_promo)

        // Shared by the prepare listener and surfaceDestroyed, so the growth animation can be
        // stopped with the surface.
        val animator = ValueAnimator()
        menu_jesus_promo.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    val afd = App.app().assets.openFd("jesuspromo.mp4")
                    val player = MediaPlayer()
                    mPlayer = player
                    // use closes the asset descriptor once the player has its data source.
                    afd.use { player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }

                    player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                        override fun onPrepared(mp: MediaPlayer?) {
                            Util.adjustVideoSurface(menu_jesus_promo, player)
                            // h is the height adjustVideoSurface has just set, and it becomes the
                            // animation's end value.
                            val h = menu_jesus_promo.layoutParams.height
                            menu_jesus_promo.layoutParams.height = 0

                            // Each frame sets the height and asks the parent to relayout, so the
                            // menu items below move with the video.
                            animator.addUpdateListener { a ->
                                menu_jesus_promo.layoutParams.height = a.animatedValue as Int
                                menu_jesus_promo.parent.requestLayout()
                            }
                            animator.duration = 500
                            animator.setIntValues(0, h)
                            animator.start()

                            player.start()
                            // Marked seen only after playback starts, so a failed load leaves the
                            // promo to be tried on a later visit.
                            Config.setJesusPromoSeen()
                        }
                    })

                    // Returns at once; the listener above runs when preparation finishes.
                    player.prepareAsync()
                } catch (e: Exception) {
                    // On any failure the surface is hidden and the player is released.
                    hide(menu_jesus_promo)
                    try {
                        mPlayer?.release()
                    } catch (e: Exception) {}
                }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                animator.cancel()
                mPlayer?.release()
            }
        })
    }

    // Held in a field so the same Runnable that was posted can be cancelled in onDestroyView.
    private val mSetupPlayerDelayProc = Runnable { setupPlayer() }

    private fun setupItem(root: View, itemResId: Int) {
        val tv = root.findViewById<TextView>(itemResId)
        tv.typeface = Util.customFont
        tv.setOnClickListener(onClick {
            // The item's view id is passed on; with no owner the tap is ignored.
            mOwner?.menuItemSelected(itemResId)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        setupItem(v, R.id.menu_item_jesus)
        setupItem(v, R.id.menu_item_daily)
        setupItem(v, R.id.menu_item_bible)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!Config.isJesusPromoSeen) {
            Util.runUiLater(1000, mSetupPlayerDelayProc)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a pending setupPlayer from touching the surface after the view is gone.
        Util.cancelUiTask(mSetupPlayerDelayProc)
    }
}
