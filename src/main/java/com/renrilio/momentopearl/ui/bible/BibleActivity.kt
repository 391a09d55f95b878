/*
 * Hosts the bible section. The menu, navigator and player screens share one content frame, while
 * the Jesus film opens as its own activity. Menu and navigator callbacks start playback through
 * PlayerController and then swap in the player screen. On a fresh start it shows the menu, then
 * restores what is still playing or the last saved session.
 */
package com.renrilio.momentopearl.ui.bible

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.player.PlayerController
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.bible.jesus.BibleJesusFilmActivity
import com.renrilio.momentopearl.ui.bible.navigator.BibleNavigatorFragment
import com.renrilio.momentopearl.ui.bible.navigator.BibleNavigatorFragmentOwner
import com.renrilio.momentopearl.ui.bible.player.BiblePlayerFragment
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util

import kotlinx.coroutines.launch

class BibleActivity: BaseActivity(), BibleMenuFragmentOwner, BibleNavigatorFragmentOwner {
    override val mContentResId = R.layout.activity_bible

    /**
     * Each call builds a new fragment by reflection, so every screen class needs a public
     * no-argument constructor. The first screen fills an empty frame without a back-stack entry,
     * so pressing back on the menu leaves the activity; later screens are stacked above it.
     */
    private fun<T: Fragment> showFragment(clazz: Class<T>) {
        if (isFinishing) {
            return
        }

        val fragment = clazz.newInstance()
        var trans = supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
        if (supportFragmentManager.fragments.isNotEmpty()) {
            trans = trans.addToBackStack(null)
        }

        trans.commitAllowingStateLoss()
    }

    private fun showJesusFilm() {
        PlayerController.stop()
        startActivity(Intent(this, BibleJesusFilmActivity::class.java))
    }

    private fun showDaily() = launch {
        // A daily reading that is already playing keeps going. Anything else, including other
        // content that is playing, is replaced by the current daily entry.
        if (!PlayerController.isPlaying || PlayerController.contentType != BibleAudioEntry.ContentType.DAILY_BIBLE) {
            val daily = BibleManager.getCurrentDailyEntry()
            PlayerController.play(daily, BibleAudioEntry.ContentType.DAILY_BIBLE)
        }

        showFragment(BiblePlayerFragment::class.java)
    }

    internal fun showTheBible() {
        showFragment(BibleNavigatorFragment::class.java)
    }

    override fun menuItemSelected(id: Int) {
        when (id) {
            R.id.menu_item_bible -> showTheBible()
            R.id.menu_item_daily -> showDaily()
            R.id.menu_item_jesus -> showJesusFilm()
            else -> throw IllegalArgumentException("Wrong ID")
        }
    }

    override fun onNavigatorEntrySelected(entry: BibleEntry) {
        PlayerController.play(entry, BibleAudioEntry.ContentType.THE_BIBLE)
        showFragment(BiblePlayerFragment::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hardware volume keys control the media volume
        volumeControlStream = AudioManager.STREAM_MUSIC

        // A recreated activity (e.g. after a rotation) keeps the screens its fragment manager
        // restored; neither the menu nor the last session is shown again.
        if (savedInstanceState != null) return

        showFragment(BibleMenuFragment::class.java)

        // When playback has survived from earlier, the player is shown over the menu instead of
        // the saved session being restored.
        if (PlayerController.isPlaying) {
            Util.runUiLater {
                showFragment(BiblePlayerFragment::class.java)
            }
        } else {
            // Recovering last session
            when (Config.getLastBibleEntryType()) {
                "jesusfilm" -> showJesusFilm()
                BibleAudioEntry.ContentType.DAILY_BIBLE.internalName -> Util.runUiLater {
                    showDaily()
                }
                BibleAudioEntry.ContentType.THE_BIBLE.internalName -> {
                    // Without a saved entry, only the menu stays.
                    val lastEntry = Config.getLastBibleEntry() ?: return
                    launch {
                        // The saved entry can only be looked up after the bible tree is loaded. If
                        // it is no longer found, only the menu stays.
                        BibleManager.ensureRootLoadedFor(BibleAudioEntry.ContentType.THE_BIBLE)
                        val entry = BibleManager.findEntry(lastEntry) ?: return@launch
                        Util.runUiLater {
                            // The navigator goes in before the player, so back from the player
                            // steps through the navigator and then to the menu.
                            showTheBible()
                            Util.runUiLater {
                                onNavigatorEntrySelected(entry)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (!PlayerController.isPlaying) {
            PlayerController.stop()
        }
    }
}
