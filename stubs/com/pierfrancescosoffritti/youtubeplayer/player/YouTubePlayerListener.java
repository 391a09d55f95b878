// Stand-in for android-youtube-player's YouTubePlayerListener (the events the app listens to).
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerListener {
    void onReady();
    void onStateChange(int state);
}
