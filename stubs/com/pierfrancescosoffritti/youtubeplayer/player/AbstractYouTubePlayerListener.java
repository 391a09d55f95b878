// Stand-in for android-youtube-player's AbstractYouTubePlayerListener: empty bodies to override.
package com.pierfrancescosoffritti.youtubeplayer.player;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override public void onReady() { }

    @Override public void onStateChange(int state) { }
}
