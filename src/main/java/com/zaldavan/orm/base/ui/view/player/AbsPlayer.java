/*
 * Declares the controls a video player view offers: start, pause, resume, suspend and stop,
 * seeking and playback speed, position, duration and video size queries, loading a URL, and its
 * layout parameters.
 */
package com.zaldavan.orm.base.ui.view.player;

import android.view.ViewGroup;

public interface AbsPlayer {
    void pause2();

    void resume2();

    void suspend2();

    void start2();

    void start2(long recordedPosition);

    void stopPlayback2();

    void seekTo2(long i);

    boolean isPlaying2();

    long getCurrentPosition2();

    String getCurrentPlayUrl2();

    void setVisibility(int visibility);

    void setPlaybackSpeed2(float speed);

    long getDuration2();

    int getVideoWidth();

    int getVideoHeight();

    void playVideo(String videoUrl);


    ViewGroup.LayoutParams getLayoutParams();

    void setLayoutParams(ViewGroup.LayoutParams layoutParams);
}
