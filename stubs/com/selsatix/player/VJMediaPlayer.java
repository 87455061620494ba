/*
 * Stand-in for the VJMS engine's own player, which can't be had. It plays a URL's http form (see
 * VJPlayer.toHttpUrl) on the Vitamio engine's stand-in and starts it once it is prepared.
 */
package com.selsatix.player;

import android.view.SurfaceHolder;

import io.vov.vitamio.MediaPlayer;

/**
 * start sets a flag so that playback asked for before asynchronous preparation ends begins in
 * onPrepared; pause and stop clear it, and resume is start.
 */
public class VJMediaPlayer {
    private final MediaPlayer mPlayer = new MediaPlayer(null, true);
    private boolean mbStartWhenPrepared = false;

    public VJMediaPlayer() {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mbStartWhenPrepared) {
                    mp.start();
                }
            }
        });
    }

    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    public void setVideoPath(String strUrl) throws java.io.IOException {
        mPlayer.reset();
        mPlayer.setDataSource(VJPlayer.toHttpUrl(strUrl));
        mPlayer.prepareAsync();
    }

    public void start() {
        mbStartWhenPrepared = true;
        mPlayer.start();
    }

    public void pause() {
        mbStartWhenPrepared = false;
        mPlayer.pause();
    }

    public void resume() {
        start();
    }

    public void stop() throws InterruptedException {
        mbStartWhenPrepared = false;
        mPlayer.stop();
    }

    public void release() {
        mPlayer.release();
    }

    public double GetDuration() {
        return mPlayer.getDuration();
    }

    public double GetCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public boolean IsPlaying() {
        return mPlayer.isPlaying();
    }

    public void Seek(int nMs) {
        mPlayer.seekTo(nMs);
    }
}
