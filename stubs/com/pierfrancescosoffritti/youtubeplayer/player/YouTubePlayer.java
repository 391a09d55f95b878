// Stand-in for android-youtube-player's YouTubePlayer, with no network player behind it: a listener
// added hears onReady on the main thread; cueVideo keeps the video id (state 5 = cued); pause
// reports state 2 (paused).
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YouTubePlayer {
    private final List<YouTubePlayerListener> mListeners = new CopyOnWriteArrayList<>();
    private String mVideoId;

    public void addListener(YouTubePlayerListener listener) {
        mListeners.add(listener);
        new Handler(Looper.getMainLooper()).post(listener::onReady);
    }

    /**
     * startSeconds is ignored, and no video is loaded or played.
     */
    public void cueVideo(String videoId, float startSeconds) {
        mVideoId = videoId;
        state(5);
    }

    public void pause() { if (mVideoId != null) state(2); }

    private void state(int state) {
        for (YouTubePlayerListener listener : mListeners) listener.onStateChange(state);
    }
}
