/*
 * Control bar for the player; VideoView hands it the player, and a main-looper handler drives it
 * with two messages. SHOW_PROGRESS reads duration and position, draws them on the bar in
 * thousandths and as text, saves them to PlayerInfo, and re-posts itself on the next whole second
 * while the bar is up or the video plays. FADE_OUT hides the bar. Dragging the bar, or a
 * left/right key through seekByKey, pauses those refreshes and seeks the player; refreshes restart
 * a second after release.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatix.vjmedia.R;
import com.selsatix.vjmedia.settings.PlayerInfo;

import io.vov.vitamio.utils.StringUtils;

/**
 * The player screen's control bar: play/pause, the seek bar and the current and end times. It is
 * hidden until shown, and hides again after the given timeout.
 */
public class MediaController extends FrameLayout {
    private static final int FADE_OUT = 1;
    static final int SHOW_PROGRESS = 2;
    static final int DEFAULT_TIMEOUT = 3000;

    private VideoView mPlayer;
    private final SeekBar mProgress;
    private final TextView mEndTime;
    private final TextView mCurrentTime;
    private final TextView mFileName;
    private boolean mShowing = false;
    private boolean mShowable = true;
    private boolean mDragging = false;
    private final boolean mInstantSeeking = true;
    /**
     * Last duration read from the player, in ms; the drag handler scales bar positions by it.
     */
    private long mDuration = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FADE_OUT:
                hide();
                break;
            case SHOW_PROGRESS:
                // Runs while shown or playing, so the times are current when the screen saves them.
                long pos = updateProgress();
                // Any queued refresh is dropped first, so there is never more than one in the
                // queue.
                removeMessages(SHOW_PROGRESS);
                if (!mDragging && (mShowing || (mPlayer != null && mPlayer.isMediaPlaying()))) {
                    // The delay lands on the next whole second of playback: at 12,345 ms it is
                    // 1000 − 345 = 655 ms.
                    sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (pos % 1000));
                }
                break;
            default:
                break;
            }
        }
    };

    public final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // A one-hour timeout keeps the bar up while it is held. show() also queues a refresh,
            // which the next line drops, so nothing moves the thumb during the drag.
            show(3600000);
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Changes made by code, such as a refresh setting the thumb, are ignored so they never
            // seek.
            if (!fromuser || mPlayer == null) {
                return;
            }
            // Bar values run 0 to 1000: with a 600,000 ms duration, 250 seeks to 150,000 ms and
            // shows "02:30".
            long newposition = mDuration * progress / 1000;
            if (mInstantSeeking) {
                mPlayer.seekTo(newposition);
            }
            mCurrentTime.setText(StringUtils.generateTime(newposition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            show(DEFAULT_TIMEOUT);
            // The refresh that show() just queued is removed before it can run; the bar next
            // refreshes a second after release.
            mHandler.removeMessages(SHOW_PROGRESS);
            mDragging = false;
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };

    // The bar's listener: its own, or the one a playback stream seeks by.
    private SeekBar.OnSeekBarChangeListener mBarListener = mSeekListener;

    public MediaController(Context context) {
        super(context);
        inflate(context, R.layout.mediacontroller, this);
        mProgress = findViewById(R.id.mediacontroller_seekbar);
        // Max 1000 makes the bar count thousandths of the duration, matching the scaling in
        // updateProgress and the drag handler.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // Disabled until setIsPlayback or setIsVod enables it, so a stream that calls neither
        // cannot be seeked from the bar.
        mProgress.setEnabled(false);
        mEndTime = findViewById(R.id.mediacontroller_time_total);
        mCurrentTime = findViewById(R.id.mediacontroller_time_current);
        mFileName = findViewById(R.id.mediacontroller_file_name);
        findViewById(R.id.mediacontroller_play_pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });
        setVisibility(View.GONE);
    }

    void setMediaPlayer(VideoView player) {
        mPlayer = player;
    }

    /**
     * A key moves the bar as a drag does: start tracking, the bar's key, stop tracking.
     */
    boolean seekByKey(int keyCode, KeyEvent event) {
        // Goes through the bar's current listener, so on a playback stream key seeks reach the
        // stream's listener too.
        mBarListener.onStartTrackingTouch(mProgress);
        // The SeekBar moves by its own key step and reports the change as coming from the user,
        // which is what makes the listener seek.
        boolean bHandled = mProgress.onKeyDown(keyCode, event);
        mBarListener.onStopTrackingTouch(mProgress);
        return bHandled;
    }

    void doPauseResume() {
        // Toggles by the player's current state; show then refreshes the times and restarts the
        // hide timer.
        if (mPlayer.isMediaPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        show(DEFAULT_TIMEOUT);
    }

    private long updateProgress() {
        // During a drag nothing is read, so the thumb keeps the user's position. The 0 returned
        // doesn't matter, because the re-post is skipped while mDragging is true.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        mDuration = mPlayer.getDuration();
        long position = mPlayer.getCurrentPosition();
        // A zero duration leaves the bar where it is, avoiding a division by zero; the text still
        // shows both times.
        if (mDuration > 0) {
            mProgress.setProgress((int) (1000L * position / mDuration));
        }
        mEndTime.setText(StringUtils.generateTime(mDuration));
        mCurrentTime.setText(StringUtils.generateTime(position));
        PlayerInfo.setDuration(mDuration);
        PlayerInfo.setPosition(position);
        return position;
    }

    /**
     * This bar has no separate info view: the current time shows the position.
     */
    public TextView getInfoView() {
        return null;
    }

    public TextView getCurrentTimeView() {
        return mCurrentTime;
    }

    public TextView getEndTimeView() {
        return mEndTime;
    }

    public void setProgress(int progress) {
        mProgress.setProgress(progress);
    }

    public boolean isInstantSeeking() {
        return mInstantSeeking;
    }

    public void show(int timeout) {
        if (!mShowable) {
            return;
        }
        if (!mShowing) {
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        // Each show refreshes at once and restarts the hide timer; a timeout of 0 keeps the bar up
        // until hide is called.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            mHandler.sendEmptyMessageDelayed(FADE_OUT, timeout);
        }
    }

    public void hide() {
        if (mShowing) {
            setVisibility(View.GONE);
            mShowing = false;
        }
    }

    /**
     * Its own handler, which exists before the bar is attached to a window.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Set from outside, this stops refreshes as a touch drag does: a pending refresh still runs,
     * but it draws nothing and does not re-post.
     */
    public void setIsDragging(boolean bDragging) {
        mDragging = bDragging;
    }

    /**
     * While not showable (the loading note is up) the bar stays hidden.
     */
    public void showable(boolean bShowable) {
        mShowable = bShowable;
        if (!bShowable) {
            hide();
        }
    }

    public void setFileName(String strName) {
        mFileName.setText(strName);
    }

    public void hideEndTime() {
        mEndTime.setVisibility(View.INVISIBLE);
    }

    public void setEndTime(long duration) {
        mEndTime.setText(StringUtils.generateTime(duration));
    }

    public void setIsPlayback(boolean bPlayback) {
        // Shares the enabled flag with setIsVod, so the last of the two calls decides.
        mProgress.setEnabled(bPlayback);
    }

    /**
     * A playback stream seeks by its own listener, which moves the stream's begin time.
     */
    public void setPlaybackSeekListener(SeekBar.OnSeekBarChangeListener listener) {
        mBarListener = listener;
        // The bar's own listener is replaced, so the drag handling in mSeekListener no longer runs
        // for this bar.
        mProgress.setOnSeekBarChangeListener(listener);
    }

    public void setIsVod(boolean bVod) {
        mProgress.setEnabled(bVod);
    }
}
