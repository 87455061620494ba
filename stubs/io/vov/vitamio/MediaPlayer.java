/*
 * Stand-in for the Vitamio engine's MediaPlayer, a native decoder and renderer that can't load here.
 * It decodes nothing: it opens its source (a file or an http URL), takes its length, and counts it as
 * played at the byte rate that the source states on its first line ("rate=<bytes per second>",
 * optionally "size=<width>x<height>"). The position runs by the clock while started. Everything it
 * reports arrives on the main looper: prepared once the source answers, then buffering start,
 * progress and end while it reads (a chunk each 50 ms, as a network delivers it) until one second of
 * media or the whole source has arrived, completion at the end, an error when the source can't be
 * opened.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /**
     * No setter takes this listener, so onVideoSizeChanged never fires, unlike Vitamio, which
     * calls it once the size is known; here the size can only be read back through getVideoWidth
     * and getVideoHeight after prepared.
     */
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnBufferingUpdateListener mOnBufferingUpdate;
    private OnErrorListener mOnError;
    private OnInfoListener mOnInfo;
    private String mPath;
    // Raised by every reset, so that reports of an earlier source are dropped.
    private volatile int mGeneration = 0;
    private boolean mPrepared = false;
    private long mDuration = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private long mPosition = 0;
    private long mStartedAt = -1;
    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mStartedAt = -1;
            if (mOnCompletion != null) {
                mOnCompletion.onCompletion(MediaPlayer.this);
            }
        }
    };

    /**
     * preferHWDecoder is ignored, unlike Vitamio, which uses it to ask for hardware decoding.
     */
    public MediaPlayer(Context ctx, boolean preferHWDecoder) {
    }

    /**
     * The holder is ignored and nothing is drawn, unlike Vitamio, which renders the video onto
     * this surface.
     */
    public void setDisplay(SurfaceHolder sh) {
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("no data source");
        }
        mPath = path;
    }

    public void prepareAsync() throws IllegalStateException {
        if (mPath == null) {
            throw new IllegalStateException("no data source");
        }
        final int nGeneration = mGeneration;
        final String strPath = mPath;
        new Thread("MediaPlayer") {
            @Override
            public void run() {
                read(nGeneration, strPath);
            }
        }.start();
    }

    private void read(int nGeneration, String strPath) {
        InputStream in = null;
        try {
            long nLength;
            if (strPath.startsWith("http://") || strPath.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(strPath).openConnection();
                if (conn.getResponseCode() != 200) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                nLength = conn.getContentLengthLong();
                in = conn.getInputStream();
            } else {
                String strFile = strPath.startsWith("file://") ? strPath.substring(7) : strPath;
                nLength = new java.io.File(strFile).length();
                in = new FileInputStream(strFile);
            }
            in = new BufferedInputStream(in);
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                sb.append((char) c);
            }
            long nRate = 0;
            int nWidth = 0;
            int nHeight = 0;
            for (String strField : sb.toString().trim().split("\\s+")) {
                if (strField.startsWith("rate=")) {
                    nRate = Long.parseLong(strField.substring(5));
                } else if (strField.startsWith("size=")) {
                    String[] wh = strField.substring(5).split("x");
                    nWidth = Integer.parseInt(wh[0]);
                    nHeight = Integer.parseInt(wh[1]);
                }
            }
            if (nRate <= 0 || nLength <= 0) {
                throw new IOException("no byte rate or length in " + strPath);
            }
            final long nDuration = nLength * 1000 / nRate;
            final int w = nWidth;
            final int h = nHeight;
            report(nGeneration, new Runnable() {
                @Override
                public void run() {
                    mDuration = nDuration;
                    mWidth = w;
                    mHeight = h;
                    mPrepared = true;
                    if (mOnPrepared != null) {
                        mOnPrepared.onPrepared(MediaPlayer.this);
                    }
                }
            });
            info(nGeneration, MEDIA_INFO_BUFFERING_START);
            byte[] buf = new byte[4096];
            long nRead = sb.length() + 1;
            int nLastPercent = -1;
            long nNeed = Math.min(nRate, nLength);
            for (int n = in.read(buf); n != -1 && nGeneration == mGeneration; n = in.read(buf)) {
                Thread.sleep(50);
                nRead += n;
                final int nPercent = (int) Math.min(100, nRead * 100 / nNeed);
                if (nPercent != nLastPercent) {
                    nLastPercent = nPercent;
                    report(nGeneration, new Runnable() {
                        @Override
                        public void run() {
                            if (mOnBufferingUpdate != null) {
                                mOnBufferingUpdate.onBufferingUpdate(MediaPlayer.this, nPercent);
                            }
                        }
                    });
                }
                if (nRead >= nNeed) {
                    break;
                }
            }
            info(nGeneration, MEDIA_INFO_BUFFERING_END);
        } catch (Exception e) {
            report(nGeneration, new Runnable() {
                @Override
                public void run() {
                    if (mOnError != null) {
                        mOnError.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // closing only
            }
        }
    }

    private void info(int nGeneration, final int what) {
        report(nGeneration, new Runnable() {
            @Override
            public void run() {
                if (mOnInfo != null) {
                    mOnInfo.onInfo(MediaPlayer.this, what, 0);
                }
            }
        });
    }

    private void report(final int nGeneration, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (nGeneration == mGeneration) {
                    r.run();
                }
            }
        });
    }

    public void start() throws IllegalStateException {
        if (mPrepared && mStartedAt < 0 && mPosition < mDuration) {
            mStartedAt = SystemClock.uptimeMillis();
            mHandler.postDelayed(mCompletion, mDuration - mPosition);
        }
    }

    public void pause() throws IllegalStateException {
        mPosition = getCurrentPosition();
        mStartedAt = -1;
        mHandler.removeCallbacks(mCompletion);
    }

    public void stop() throws IllegalStateException {
        pause();
        mPrepared = false;
        mGeneration++;
    }

    /**
     * Only resets, so the player stays usable afterwards, unlike Vitamio, whose release frees the
     * native player so that it can't be used again.
     */
    public void release() {
        reset();
    }

    public void reset() {
        stop();
        mPosition = 0;
        mDuration = 0;
    }

    public boolean isPlaying() {
        return mStartedAt >= 0;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        if (mStartedAt < 0) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
    }

    public void seekTo(long msec) throws IllegalStateException {
        boolean bPlaying = isPlaying();
        pause();
        mPosition = Math.max(0, mPrepared ? Math.min(msec, mDuration) : msec);
        if (bPlaying) {
            start();
        }
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    /**
     * The volume is ignored, unlike Vitamio, which applies it to the audio output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
    }

    /**
     * The speed is ignored, so the position and completion still advance one media millisecond per
     * clock millisecond, unlike Vitamio, which plays at the given rate.
     */
    public void setPlaybackSpeed(float speed) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletion = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdate = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfo = listener;
    }
}
