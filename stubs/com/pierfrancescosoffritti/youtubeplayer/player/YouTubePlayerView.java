// Stand-in for android-youtube-player's YouTubePlayerView: a plain view holding one YouTubePlayer;
// initialize hands it to the listener on the main thread.
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout {
    private final YouTubePlayer mPlayer = new YouTubePlayer();
    private boolean mReleased;

    public YouTubePlayerView(Context context) { super(context); }

    public YouTubePlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * handleNetworkEvents is ignored here.
     */
    public void initialize(boolean handleNetworkEvents, YouTubePlayerInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mReleased) listener.onInitSuccess(mPlayer);
        });
    }

    public YouTubePlayer getYouTubePlayer() { return mPlayer; }

    /**
     * Only stops a pending initialize from calling back; the player stays usable.
     */
    public void release() { mReleased = true; }
}
