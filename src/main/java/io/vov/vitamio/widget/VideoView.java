/*
 * Surface view that owns one engine MediaPlayer at a time. setVideoPath releases any old player,
 * builds a new one wired to this surface and to internal listeners, and prepares it
 * asynchronously. Once prepared, it applies a pending seek, starts, kicks the controller's refresh
 * and calls the screen's listener. start, pause and seekTo wait for mPrepared, and a seekTo before
 * that is stored and applied on prepare. setMediaController needs this view to be in a parent,
 * which receives the bar along its bottom edge.
 */
package io.vov.vitamio.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selsatix.vjmedia.R;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.Logger;

/**
 * The player screen's video: plays a path through the engine's MediaPlayer on this surface, starts it
 * once prepared and passes the player's events on to the screen's listeners.
 */
public class VideoView extends SurfaceView {
    private static final String TAG = VideoView.class.getSimpleName();
    public static final int VIDEO_LAYOUT_STRETCH = 2;

    private MediaPlayer mMediaPlayer = null;
    private MediaController mMediaController = null;
    private SurfaceHolder mSurfaceHolder = null;
    private boolean mPrepared = false;
    private long mSeekWhenPrepared = 0;
    private long mDuration = 0;
    private Dialog mErrorDialog = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    // What the screen tells of a live stream, kept for the live page it came from.
    private boolean mIsLive = false;
    private EPGBrowserInterface mBrowser;
    private EPGPlayerInterface mEPGPlayer;
    private EPGDBInterface mDB;
    private String mLivePageUrl;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder is kept for players made later and given to one already made, since
                // the surface can appear after setVideoPath.
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared so a later setVideoPath passes null rather than a destroyed surface;
                // surfaceCreated supplies the new one.
                mSurfaceHolder = null;
            }
        });
    }

    public void setVideoPath(String path) {
        // The old player is stopped and released first, so at most one player exists.
        stopPlayback();
        mPrepared = false;
        mMediaPlayer = new MediaPlayer(getContext(), true);
        // The holder is still null when the surface is not created yet; surfaceCreated then
        // attaches it.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // Only a positive pending seek is applied, so a pending 0 simply starts from the
                // beginning; clearing it makes each target apply once.
                if (mSeekWhenPrepared > 0) {
                    mp.seekTo(mSeekWhenPrepared);
                    mSeekWhenPrepared = 0;
                }
                mp.start();
                if (mMediaController != null) {
                    // Starts the controller's once-a-second refresh now that duration and position
                    // can be read.
                    mMediaController.getHandler().sendEmptyMessage(MediaController.SHOW_PROGRESS);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.d(TAG, "error " + what + "," + extra);
                // The screen's listener goes first; the default dialog appears only if it is
                // absent or returns false.
                if (mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra)) {
                    return true;
                }
                // Kept so hideDialog can close it; not cancelable, it stays until its button or
                // hideDialog closes it.
                mErrorDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.VideoView_error_title)
                        .setMessage(R.string.VideoView_error_text_unknown)
                        .setPositiveButton(R.string.VideoView_error_button, null)
                        .setCancelable(false).show();
                return true;
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // With no listener, the info event is reported as not handled.
                return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.e(TAG, "Unable to open " + path, e);
        }
    }

    public void setMediaController(MediaController controller) {
        // The controller goes into this view's parent, so the view must already be attached to
        // one; an earlier controller is removed first so only one bar is shown.
        ViewGroup parent = (ViewGroup) getParent();
        if (mMediaController != null) {
            parent.removeView(mMediaController);
        }
        mMediaController = controller;
        controller.setMediaPlayer(this);
        parent.addView(controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    /**
     * The length a playback stream's server gives, used in place of the player's.
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        // A positive stored duration overrides the player's; setDuration(0) goes back to the
        // player's own value.
        if (mDuration > 0) {
            return mDuration;
        }
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    /**
     * Stretch fills the screen; any other layout keeps the video's own size.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // The video's own size is used only when a player exists and reports a width; otherwise
        // the view fills its parent, as it does for stretch.
        if (layout == VIDEO_LAYOUT_STRETCH || mMediaPlayer == null || mMediaPlayer.getVideoWidth() == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.width = mMediaPlayer.getVideoWidth();
            lp.height = mMediaPlayer.getVideoHeight();
        }
        setLayoutParams(lp);
    }

    public void setIsLive(boolean bLive) {
        mIsLive = bLive;
    }

    public void setEPGObject(EPGBrowserInterface browser, EPGPlayerInterface player, EPGDBInterface db) {
        mBrowser = browser;
        mEPGPlayer = player;
        mDB = db;
    }

    public void setLivePageUrl(String strUrl) {
        mLivePageUrl = strUrl;
    }

    public void seekTo(long msec) {
        if (mPrepared) {
            // Before prepare, the target is kept and applied in onPrepared; a later call before
            // prepare replaces an earlier one.
            mMediaPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public void start() {
        // Before prepare this does nothing; the player starts by itself in onPrepared.
        if (mPrepared) {
            mMediaPlayer.start();
            if (mMediaController != null) {
                mMediaController.getHandler().sendEmptyMessage(MediaController.SHOW_PROGRESS);
            }
        }
    }

    public void pause() {
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public boolean isMediaPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        // Does nothing without a player. Afterwards start and pause do nothing, and seekTo is kept
        // for the next prepared player.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }

    public void hideDialog() {
        // Closes only the error dialog this view opened; repeated calls do nothing.
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    /**
     * With the controller: OK and play/pause toggle playback, left and right seek as a drag does, and
     * each of these shows the controller.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are taken over only once a controller is set and the player is prepared; before
        // that, and for other keys, the view's default handling applies.
        if (mMediaController != null && mPrepared) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mMediaController.doPauseResume();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Showing first puts the bar up even when the seek key leaves the thumb unmoved.
                mMediaController.show(MediaController.DEFAULT_TIMEOUT);
                return mMediaController.seekByKey(keyCode, event);
            default:
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
