/*
 * Connects a web page's JavaScript to one of two video players drawn on a SurfaceView, and reports
 * player events back through the host Handler. play(url) first calls stop(), then either hands a
 * vjms URL to the player activity through mSelfHandler or opens the URL through playInterval. If
 * there is no surface yet, the URL waits in mStrNeedPlayUrl until surfaceCreated. Vitamio
 * callbacks set mbHasOpenUrl, the buffer percent and the error flag, and the JavaScript getters
 * read these fields. stop() resets this shared state, and close() also drops the timer, so buffer
 * checks cannot be scheduled after it.
 */
package com.selsatix.vjmedia.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.widget.SeekBar;

import com.selsatix.player.OnVJMSErrorListener;
import com.selsatix.player.UrlChanged;
import com.selsatix.player.VJMediaPlayer;
import com.selsatix.player.VJPlayer;
import com.selsatix.vjmedia.settings.PlayerInfo;
import com.selsatix.vjmedia.settings.vitamioplayerActivity;
import com.selsatix.vjmedia.util.ServiceProvider;
import com.selsatix.vjmedia.util.VJMediaMsg;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * JavaScript bridge that drives either the Vitamio MediaPlayer or VJMediaPlayer, chosen by
 * mbUseLocalPlayer. Player events reach the host handler as PLAYER_MSG_JS with the event code in
 * arg1, and layout requests as PLAYER_MSG_ACTION.
 */
public class EPGPlayerInterface implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, SurfaceHolder.Callback, UrlChanged, OnVJMSErrorListener {
	private static final String TAG = EPGPlayerInterface.class.getSimpleName();
	
	/**
	 * ACT_MOVE travels in arg1 of PLAYER_MSG_ACTION and comes back through doAction;
	 * ACT_VJMS_ERROR and ACT_VJMS_PLAYURL are message codes for mSelfHandler.
	 */
	protected static final int ACT_PLAY = 1;
	protected static final int ACT_PAUSE = 2;
	protected static final int ACT_STOP = 3;
	protected static final int ACT_MOVE = 4;
	protected static final int ACT_KEYDOWN = 5;
	protected static final int ACT_VJMS_ERROR = 6;
	protected static final int ACT_VJMS_PLAYURL = 7;
	

	/**
	 * Codes sent to JavaScript by setEvent in arg1 of PLAYER_MSG_JS; onVJMSError forwards its raw
	 * code the same way, so the page can also receive codes outside this set.
	 */
	public static final int PS_OPENED = 601;
	public static final int PS_COMPLETE = 603;
	public static final int PS_NODATA = 508;
	public static final int PS_BUFFERING_START = 701;
	public static final int PS_BUFFERING_END = 702;
	public static final int PS_ERROR = 610;
	
	protected boolean mbFullScreen = false; //프로그램이 전체화면인지 아닌지 나타낸다.
	/**
	 * Window rectangle set by move(); calcRect uses it unless mbFullScreen is set, in which case
	 * it uses the full mnScreenX by mnScreenY area.
	 */
	protected int mnLeft=0;
	protected int mnTop=0;
	protected int mnWidth=1280;
	protected int mnHeight=720;
	protected int mnScreenX=1280;
	protected int mnScreenY=720;
	protected Handler mhMsgHandler = null;
	
	/**
	 * Set and cleared only by the surface callbacks; createPlayer refuses to build a player while
	 * it is false.
	 */
	private boolean mbSurfaceCreated = false;
	private SurfaceHolder msurfaceHolder = null;
	private SurfaceView mSurfaceView = null;
	private int mvideoWidth;
	private int mvideoHeight;
	private SeekBar mskbProgress = null;
	protected Context mMainWnd = null;				// Main Activity
	/**
	 * Shared by every buffer check; close() cancels it and sets it to null, and startBufferCheck
	 * then no longer schedules anything.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Comes from onBufferingUpdate, is forced to 0 or 100 by the buffering-start and buffering-end
	 * infos, and is reset to 0 by stop().
	 */
	private int mnBufferPercent = 0;
	private int mnPlayerEvent = 0;
	/**
	 * URL waiting to be played. It is filled by play for vjms sources, by playInterval when there
	 * is no surface or player yet, and by onUrlChanged. mSelfHandler, surfaceCreated and
	 * onCompletion consume it, and an empty string means nothing is pending.
	 */
	private String mStrNeedPlayUrl = "";
	protected String mStrMediaURL;
	
	// VJMS
	private boolean mbVJMSSource = false;
	private VJPlayer mVJMSServer = null;
	private Handler mSelfHandler = null;
	private boolean mbPaused = false;
	private int mnBufferTimeout = 15;	// VJMS 처리 스레드에서 설정을 위한 값
	private boolean mbPlayerInit = false;
	/**
	 * Second offset of the last successful playback seek; stop() resets it to 0.
	 */
	private int mnPlayBackPreSeek = 0;
	
	/**
	 * hasPlayer, getDuration and the other getters look only at the player this flag selects,
	 * while stop() shuts down both players.
	 */
	private boolean mbUseLocalPlayer = false;
	private VJMediaPlayer mVJMediaPlayer = null;
	public MediaPlayer mLocalMediaPlayer = null;
	/**
	 * mbOpened turns true as soon as play(url) is called; mbHasOpenUrl turns true only when the
	 * VJMediaPlayer has started or the local player reports onPrepared.
	 */
	private boolean mbOpened = false;
	private boolean mbHasOpenUrl = false;
	/**
	 * Set by onError. While it is set, getDuration returns 0. Each new open and stop() clear it.
	 */
	private boolean mbLocalMediaPlayerError = false;
	
	private final boolean mbSetMode = false;
	private boolean mbSetModeException = false;
	private boolean mbVodComplete = false;
	private long mnFirstPositionTime = 0;
	/**
	 * Seconds parsed from the path of a playback URL in playInterval; it is 0 when the URI cannot
	 * be parsed.
	 */
	private int mnPlaybackBeginTime = 0;	// 백필기능에서 첫 위치시간
	/**
	 * Start time of the running stall check in milliseconds, or 0 when no check runs.
	 */
	private long mLastPosTime = 0;
	private TimerTask mTimerTask = null;

	public void setMainWnd(Activity ct) {
		mMainWnd = ct;
	}

	public void setSeekBar(SeekBar skb) {
		mskbProgress = skb;
	}

	private boolean isSurfaceCreated() {
		return mbSurfaceCreated;
	}

	private boolean isLocalMediaPlayerError() {
		return mbLocalMediaPlayerError;
	}

	@JavascriptInterface
	public void setUseLocalPlayer(boolean bLocal) {
		mbUseLocalPlayer = bLocal;
	}
	
	@JavascriptInterface
	public boolean isUseLocalPlayer() {
		return mbUseLocalPlayer;
	}
	
	/**
	 * Registers as the holder's callback so that surface creation and destruction drive playback;
	 * with a null SurfaceView no callback is registered, mbSurfaceCreated stays false and URLs
	 * only wait.
	 */
	public EPGPlayerInterface(Context context, SurfaceView surfaceView, SeekBar skbProgress, Handler hMsgHandler, int nScreenX, int nScreenY) {
		mskbProgress = skbProgress;
		mMainWnd = context;
		mbSurfaceCreated = false;
		mnScreenX = nScreenX;
		mnScreenY = nScreenY;
		mhMsgHandler = hMsgHandler;
		mnPlayerEvent = 0;
		mSurfaceView = surfaceView;
		if (mSurfaceView != null) {
			msurfaceHolder = mSurfaceView.getHolder();
			msurfaceHolder.addCallback(this);
		}

		Logger.d(TAG, "Screen width:" + mnScreenX + " height:" + mnScreenY);
		if(mhMsgHandler != null)
		{
			// Runs on the host handler's looper, so stop() and activity launches requested from
			// VJMS callbacks happen on that thread. It exists only when a handler was
			// passed, and every path that posts to it needs one.
			mSelfHandler = new Handler(mhMsgHandler.getLooper()){
				@Override
				public void handleMessage(Message msg){
					switch(msg.what)
					{
					case ACT_VJMS_ERROR:
						Logger.d(TAG, "ACT_VJMS_ERROR to stop self");
						stop();
						break;
					case ACT_VJMS_PLAYURL:
						// The pending URL is read and cleared on the handler's thread, so a second
						// queued ACT_VJMS_PLAYURL finds it empty and does nothing.
						if(mStrNeedPlayUrl.length() > 0)
						{
							String str = mStrNeedPlayUrl;
							mStrNeedPlayUrl = "";
							// A visible player screen gets the new URL as a broadcast; otherwise
							// the screen is started with the URL as an extra.
							if(PlayerInfo.getActivityVisible())
							{
								Intent it = new Intent("com.talberix.URL_CHANGED");
								it.putExtra("url", str);
								mMainWnd.sendBroadcast(it);
							}
							else
							{
								Intent it = new Intent(mMainWnd, vitamioplayerActivity.class);
								it.putExtra("url", str);
								mMainWnd.startActivity(it);
							}
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}

	/**
	 * Example: after move(100, 50, 640, 360) the surface is laid out at (100, 50, 740, 410); in
	 * full screen it is laid out at (0, 0, mnScreenX, mnScreenY).
	 */
	protected void calcRect()
	{
		if(null != mSurfaceView)
		{
			int nL = mnLeft;
			int nT = mnTop;
			int nR = mnLeft + mnWidth;
			int nB = mnTop + mnHeight;
			if(true == isFullScreen())
			{
				nL=0;
				nT=0;
				nR=mnScreenX;
				nB=mnScreenY;
			}
			mSurfaceView.layout(nL, nT, nR, nB);
			
			Logger.d(TAG, "video layout:" + nL + "," + nT + "," + nR + "," + nB);
		}
	}
	
	protected Handler getHandler()
	{
		return mhMsgHandler;
	}
	
	@JavascriptInterface
	public boolean isFullScreen()
	{
		return mbFullScreen;
	}
	
	@JavascriptInterface
	public void setFullScreen(boolean b)
	{
		mbFullScreen=b;
		sendMsg(ACT_MOVE);
	}
	
	@JavascriptInterface
	public void move(int nl, int nt, int nw, int nh)
	{
		mnLeft=nl;
		mnTop=nt;
		mnWidth=nw;
		mnHeight=nh;
		sendMsg(ACT_MOVE);
	}

	/**
	 * Needs the handler passed to the constructor; with a null handler getHandler() returns null.
	 */
	protected void sendMsg(int nMsg)
	{
		Message msg = new Message();
		msg.what = VJMediaMsg.PLAYER_MSG_ACTION;
		msg.arg1 = nMsg;
		getHandler().sendMessage(msg);
	}
	
	protected void sendJSMsg(int nKey)
	{
		Message msg = new Message();
		msg.what = VJMediaMsg.PLAYER_MSG_JS;
		msg.arg1 = nKey;
		Logger.d(TAG, "onkeydown " + nKey);
		getHandler().sendMessage(msg);
	}
	
	/**
	 * Of the action codes, only ACT_MOVE has an effect here: it re-lays out the surface on the
	 * thread that calls this.
	 */
	public void doAction(int nMsg)
	{
		if (nMsg == ACT_MOVE) {
			calcRect();
		}
	}
	
	/**
	 * Returns milliseconds. A playback stream's duration in seconds is scaled, so 90 becomes
	 * 90000. The result is 0 until a URL is open, while the local player is flagged as failed, or
	 * when there is no player.
	 */
	@JavascriptInterface
	public int getDuration(){
		int nDuration = 0;
		if (hasPlayer() && hasPlayerOpenUrl()) {
			if (isUseLocalPlayer()) {
				if (mLocalMediaPlayer != null && isPlayerInit()) {
					if (isPlayBackStream()) {
						nDuration = (int )mVJMSServer.getPlayBackDuration() * 1000;
					} else {
						if (!isLocalMediaPlayerError()) {
							nDuration = (int )mLocalMediaPlayer.getDuration(); 
						}
					}
				}
			} else {
				if (mVJMediaPlayer != null) {
					double dDuration = mVJMediaPlayer.GetDuration();
					nDuration = (int )dDuration;
				}
			}
		}

		return nDuration;
	}
	
	@JavascriptInterface
	public int getCurrentPosition(){
		// Position and playing state come from the bridge's own player while it has a URL open,
		// as the duration does; else from PlayerInfo, which the player screen keeps.
		if (hasPlayer() && hasPlayerOpenUrl()) {
			// The position is cast to int, truncating any long value from either player.
			return (int )(isUseLocalPlayer() ? mLocalMediaPlayer.getCurrentPosition() : mVJMediaPlayer.GetCurrentPosition());
		}
		return (int )PlayerInfo.getPosition();
	}
	
	@JavascriptInterface
	public boolean isPlaying(){
		if (hasPlayer() && hasPlayerOpenUrl()) {
			return isUseLocalPlayer() ? mLocalMediaPlayer.isPlaying() : mVJMediaPlayer.IsPlaying();
		}
		return PlayerInfo.getActivityVisible();
	}
	
	@JavascriptInterface
	public boolean isOpened(){
		return mbOpened;
	}
	
	private boolean hasPlayerOpenUrl() {
		return mbHasOpenUrl;
	}
	
	private boolean hasPlayer() {
		// stop() releases the local player but keeps the reference, so mbPlayerInit being false is
		// what marks it as unusable here and makes createPlayer build a new one.
		return isUseLocalPlayer() ? (mLocalMediaPlayer != null && isPlayerInit()) : (mVJMediaPlayer != null);
	}
	
	@JavascriptInterface
	public boolean isPaused() {
		return hasPlayer() != true ? false : mbPaused;
	}

	@JavascriptInterface
	public void seekTo(int nmms) {
		if (isPlayBackStream()) {
			int nTime = nmms/1000;
			Logger.d(TAG, "Seek Playback To " + nTime);
			if (mVJMSServer.seekPlayBack(nTime)) {
				mnPlayBackPreSeek = nTime;
			} else {
				Logger.d(TAG, "Seek Playback Failed");
			}
		} else {
			if (!hasPlayer()) {
				Logger.d(TAG, "Seek To no player!!");
			} else {
				if (isUseLocalPlayer()) {
					mLocalMediaPlayer.seekTo(nmms);
				} else {
					mVJMediaPlayer.Seek(nmms);
				}
			}
		}
	}
	
	@JavascriptInterface
	public void play(){
		// Resumes the selected player and clears the paused flag; it does nothing when there is no
		// player.
		if (hasPlayer()) {
			if (isUseLocalPlayer()) {
				mLocalMediaPlayer.start();
			} else {
				mVJMediaPlayer.start();
			}
			mbPaused = false;
		}
	}
	
	@JavascriptInterface
	public int getBufferPercentage(){
		return hasPlayer() != true ? 0 : mnBufferPercent;
	}
	
	@JavascriptInterface
	public void play(String videoUrl) {
		Logger.d(TAG, "EPGPlayerInterface play");
		// stop() releases the previous player and resets the flags before the new URL is opened.
		stop();
		mbVJMSSource = false;
		mbPaused = false;
		mbOpened = true;
		mVideoUrl = videoUrl;
		
		// VJMS sources on the local player are handed to the player activity
		if (videoUrl.indexOf("vjms://") == 0 && isUseLocalPlayer()) {
			mbVJMSSource = true;
			mStrNeedPlayUrl = videoUrl;
			// Needs mSelfHandler, which exists only when the constructor got a handler.
			mSelfHandler.sendEmptyMessageDelayed(ACT_VJMS_PLAYURL, 50);
		} else {
			playInterval(videoUrl);
		}
	}

	/**
	 * Returns false without a surface. If a player already exists it returns true and leaves that
	 * player as it is. A new local player draws on the surface and reports all its callbacks to
	 * this object.
	 */
	private boolean createPlayer() {
		if (isSurfaceCreated() != true) {
			return false;
		}
		
		if (hasPlayer() != true) {
			if (isUseLocalPlayer()) {
				mbLocalMediaPlayerError = false;
				mLocalMediaPlayer = new MediaPlayer(mMainWnd, true);
				mLocalMediaPlayer.setDisplay(msurfaceHolder);
				mLocalMediaPlayer.setOnBufferingUpdateListener(this);
				mLocalMediaPlayer.setOnPreparedListener(this);
				mLocalMediaPlayer.setOnErrorListener(this);
				mLocalMediaPlayer.setOnCompletionListener(this);
				mLocalMediaPlayer.setOnInfoListener(this);
			} else {
				mVJMediaPlayer = new VJMediaPlayer();
				mVJMediaPlayer.setDisplay(msurfaceHolder);
			}

			return isSurfaceCreated();
		}
		
		return true; 
	}		
	
	/**
	 * Opens videoUrl on the selected player, creating the player first if needed; without a
	 * surface the URL is parked for surfaceCreated.
	 */
	private void playInterval(String videoUrl) {
		if (hasPlayer() != true) {
			// 서피스가 생성되었는지 체크한다.
			if(!isSurfaceCreated())
			{	
				mStrNeedPlayUrl= videoUrl;
				return;
			}
			
			if (createPlayer() == false) {
				mStrNeedPlayUrl= videoUrl;	
				return;
			}			
		}
    		
		try {
			if (isUseLocalPlayer()) {
				if (isPlayBackStream()) {
					Logger.d(TAG, "EPGPlayerInterface play");
					try {
						URI uri = new URI(videoUrl);
						
						String strPath = uri.getPath();
						// Example: for a path "/3600.ts" the text between the leading slash and
						// the first dot is "3600", so the begin time is 3600.
						int nIdx = strPath.indexOf('.');
						String strTime = strPath.substring(1, nIdx);
						mnPlaybackBeginTime = Integer.parseInt(strTime);
						Logger.d(TAG, "playback time:" + mnPlaybackBeginTime);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						mnPlaybackBeginTime = 0;
					}		
				}
				
				mbLocalMediaPlayerError = false;
				// reset() comes before setDataSource so that an existing player can take a new
				// source. prepareAsync returns at once, and onPrepared completes the open.
				mLocalMediaPlayer.reset();
				mLocalMediaPlayer.setDataSource(videoUrl);	
				mLocalMediaPlayer.prepareAsync();
				AudioManager audioManager = ((AudioManager) mSurfaceView.getContext().getSystemService(Context.AUDIO_SERVICE));
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// The player volume follows the system music volume as a fraction: 6 of 15 gives
				// 0.4 on both channels. A maximum of 0 is replaced by 10 so the division stays
				// defined.
				if (maxVolume == 0) {
					maxVolume = 10;
				}
				int nCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mLocalMediaPlayer.setVolume((float)nCurVolume / (float)maxVolume, (float)nCurVolume / (float)maxVolume);
				// Set before preparation finishes, so hasPlayer already counts the local player
				// during opening.
				mbPlayerInit = true;				
			} else {
				mVJMediaPlayer.setVideoPath(videoUrl);		
				mVJMediaPlayer.start();
				mbPlayerInit = true;
				mbHasOpenUrl = true;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			setEvent(PS_ERROR);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			setEvent(PS_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			setEvent(PS_ERROR);
		}
		
		// Cleared even after a failed open, so surfaceCreated and onCompletion do not replay that
		// URL.
		mStrNeedPlayUrl= "";
	}

	protected void setEvent(int nEvent)
	{
		sendJSMsg(nEvent);
	}
	
	@JavascriptInterface
	public void pausePlay(){
		Logger.d(TAG, "pausePlay");
		
		mbPaused = false;
		
		if (!hasPlayer()) {
			Logger.d(TAG, "pausePlay not do");
		} else {
			if (isUseLocalPlayer()) {
				if (mLocalMediaPlayer.isPlaying()) {
					mLocalMediaPlayer.pause();
					
					mbPaused = true;
				} else {
					mLocalMediaPlayer.start();
				}
			} else {				
				if (mVJMediaPlayer.IsPlaying() == true) {
					mVJMediaPlayer.pause();
					
					mbPaused = true;
				} else {
					mVJMediaPlayer.resume();
				}
			}
		}
	}
	
	/**
	 * Cancelling the task and nulling it lets startBufferCheck schedule a new one later.
	 */
	protected void stopBufferCheck() {
		if (mTimerTask != null){
		   mTimerTask.cancel();
		   mTimerTask = null;
		}
		mLastPosTime = 0;
	}
	
	protected void startBufferCheck() {
		// Only one check runs at a time, so a repeated buffering start does not restart the
		// 20-second window; the task runs each second on the Timer thread and posts through
		// mhMsgHandler.
		if (mTimerTask == null && mTimer != null) {
			mLastPosTime = System.currentTimeMillis();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// reports a stall once, 20 seconds after the check started
					if ((System.currentTimeMillis() - mLastPosTime) > 20000) {
						mhMsgHandler.sendEmptyMessage(VJMediaMsg.EPG_MSG_BUFFER_TIMEOUT);
						stopBufferCheck();
					}
				}
			};
			mTimer.schedule(mTimerTask, 0, 1000);
		}
	}

	@JavascriptInterface
	public void stop(){
		Logger.d(TAG, "EPGPlayerInterface stop");
		mbPlayerInit = false;
		mbVodComplete = false;
		mnFirstPositionTime = 0;
		stopBufferCheck();
		
		if (mVJMSServer != null) {
			mVJMSServer.stop();
			mVJMSServer = null;
		}
		mbVJMSSource = false;
		
		if (mLocalMediaPlayer != null) {
			mLocalMediaPlayer.stop();
			mLocalMediaPlayer.release();
		}
		
		if (mVJMediaPlayer != null) {
			try {
				mVJMediaPlayer.stop();
				mVJMediaPlayer.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mVJMediaPlayer = null;
		}
		
		mnBufferPercent = 0;
		mbPaused = false;
		mnPlayBackPreSeek = 0;
		mbOpened = false;
		mbHasOpenUrl = false;
		mbLocalMediaPlayerError = false;
	}

	public boolean isPlayerInit() {
		return mbPlayerInit;
	}

	@JavascriptInterface
	public void close(){
		Logger.d(TAG, "EPGPlayerInterface close");
		stop();
		mbPaused = false;
		mbPlayerInit = false;
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mLocalMediaPlayer != null) {
			mLocalMediaPlayer.release();
			mLocalMediaPlayer = null;
		}
		
		if (mVJMediaPlayer != null) {
			mVJMediaPlayer.release();
			mVJMediaPlayer = null;
		}
	}
	
	@JavascriptInterface
	public boolean isLiveStream() {
		// Each VJMS query returns false unless the source is VJMS and a server object exists.
		return mbVJMSSource && mVJMSServer != null ? mVJMSServer.isLiveStream() : false;
	}
	
	@JavascriptInterface
	public boolean isVodFile() {
		return mbVJMSSource && mVJMSServer != null ? mVJMSServer.isVodFile() : false;
	}
	
	@JavascriptInterface
	public boolean isPlayBackStream() {
		return mbVJMSSource && mVJMSServer != null ? mVJMSServer.isPlayBackStream() : false;
	}
	
	@JavascriptInterface
	public void setBufferTimeout(int nTime) {
		// Values below 3 become 3 (1 becomes 3, 10 stays 10). A running server receives the value
		// at once; otherwise it is only stored.
		mnBufferTimeout = nTime < 3 ? 3 : nTime;
		if (mVJMSServer != null) {
			mVJMSServer.setVJMSBufferTimeout(mnBufferTimeout);
		}
	}
	
	@JavascriptInterface
	public int getBufferTimeout() {
		return mnBufferTimeout;
	}
	
	@JavascriptInterface
	public int getBufferingProgress() {
		return mnBufferPercent;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.d(TAG, "surface changed");
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.d(TAG, "surface created");
		mbSurfaceCreated = true;
		// Plays the URL that play() parked while there was no surface.
		if (mStrNeedPlayUrl.length() > 0 && !mbVJMSSource) {
			playInterval(mStrNeedPlayUrl);
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.d(TAG, "surface destroyed");
		
		// When onPause has already stopped playback, mbUIPause is true and the stop is skipped so
		// that onResume can replay; the surface flag is cleared afterwards, so later opens wait
		// for a new surface.
		if (!mbUIPause) {
			Logger.d(TAG, "surface destroyed to stop self");
			stop();
		}
		mbSurfaceCreated = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignored when the other player is selected or this one was stopped. Otherwise it starts
		// playback, switches the screen type, marks the URL open, re-lays out the surface and
		// reports PS_OPENED.
		if (isUseLocalPlayer() && hasPlayer()) {
			mvideoWidth = mLocalMediaPlayer.getVideoWidth();
			mvideoHeight = mLocalMediaPlayer.getVideoHeight();
			mp.start();
			setScreenMode(true);
			mbHasOpenUrl = true;
			sendMsg(ACT_MOVE);
			
			Logger.d(TAG, "onPrepared video width:" + mvideoWidth + " height:" + mvideoHeight);
			setEvent(PS_OPENED);
		}
	}
	
	private void setScreenMode(boolean bForce) {
		// Once switchScreenType returns false, the flag stays true and later calls skip the
		// switch; while it returns true, every open switches again.
		if (!mbSetModeException) {
			mbSetModeException = !ServiceProvider.switchScreenType(3);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.d(TAG, "onCompletion");
		
		// A URL queued by onUrlChanged during playback is opened here instead of reporting
		// completion.
		if (hasPlayer() && mStrNeedPlayUrl != null && mStrNeedPlayUrl.length() > 0) {
			String str = mStrNeedPlayUrl;
			mStrNeedPlayUrl = "";
			playInterval(str);
		} else {
			setEvent(PS_COMPLETE);
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp,
			int bufferingProgress) {
		Logger.d(TAG, "onBufferingUpdate:" + bufferingProgress);
		
		mnBufferPercent = bufferingProgress;
		if (mskbProgress != null && hasPlayer() && isUseLocalPlayer()) {
			mskbProgress.setSecondaryProgress(bufferingProgress);
			int nPos = (int )mLocalMediaPlayer.getCurrentPosition();
			long nDuration = mLocalMediaPlayer.getDuration();
			// Example: a maximum of 1000, a position of 30000 and a duration of 120000 give 250;
			// the value goes only to the log.
			int currentProgress = nDuration > 0 ? (int) (mskbProgress.getMax() * nPos / nDuration) : 0;
			
			Logger.d(TAG, currentProgress + "% play, " + bufferingProgress + "% buffer");
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width,
			int height) {
		mvideoWidth = width;
		mvideoHeight = height;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.d(TAG, "onMediaPlayerError:" + what + " extra:" + extra);
		if (hasPlayer()) {
			// Code -38 is absorbed without an event and without setting the error flag; every
			// other error while a player exists reports PS_ERROR and sets the flag that zeroes
			// getDuration.
			if (what == -38) {
				return true;
			} else {
				setEvent(PS_ERROR);
				mbLocalMediaPlayerError = true;
			}
		}
		
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.d(TAG, "onMediaPlayerInfo:" + what + " extra:" + extra);
		
		switch (what) {
		// The start of buffering starts the 20-second stall check, and its end stops the check.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			{
				mnBufferPercent = 0;
				startBufferCheck();
				setEvent(PS_BUFFERING_START);
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			{
				mnBufferPercent = 100;
				stopBufferCheck();
				setEvent(PS_BUFFERING_END);
			}
			break;
		}

		return false;
	}
	
	@Override
	public void onUrlChanged(String strUrl) {
		Logger.d(TAG, "onUrlChanged:" + strUrl);
		mStrNeedPlayUrl = strUrl;
		// While a video plays (the bridge's or the player screen's), the URL only waits in
		// mStrNeedPlayUrl for onCompletion.
		if(!isPlaying())
		{
			mSelfHandler.sendEmptyMessageDelayed(ACT_VJMS_PLAYURL, 50);
		}
	}

	@Override
	public void onVJMSError(int nCode) { 
		Logger.d(TAG, "onVJMSError:" + nCode);
		
		// Code 520 only marks the VOD as complete. Any other code schedules stop() 100 ms later on
		// the handler's thread and forwards the raw code to JavaScript.
		if (nCode == 520) {
			mbVodComplete = true;
		} else {
			mSelfHandler.sendEmptyMessageDelayed(ACT_VJMS_ERROR, 100);
			setEvent(nCode);
		}
	}

	/**
	 * True between an onPause that stopped playback and the following onResume; surfaceDestroyed
	 * reads it to skip a second stop.
	 */
	private boolean mbUIPause = false;
	private int mnPlayerType=0;
	private int mPrePosition = 0;
	/**
	 * Last URL given to play(url); onResume plays it again.
	 */
	private String mVideoUrl = "";
	
	/**
	 * Stops only while a video plays (see isPlaying()), and remembers the local player's position for
	 * onResume().
	 */
	public void onPause() {
		// Only the local player saves a position; for the VJMediaPlayer it stays 0, so onResume
		// does not seek.
		if (!isPlaying()) {
			mbUIPause = false;
		} else {
			mbUIPause = true;
			mPrePosition = 0;
			
			if (mLocalMediaPlayer != null && isUseLocalPlayer()) {
				mPrePosition = (int )mLocalMediaPlayer.getCurrentPosition();
			} else if (mVJMediaPlayer != null && isUseLocalPlayer() != true) {
				mPrePosition = 0;
			}
			
			Logger.d(TAG, "onPause to stop self");
			stop();
		}
	}
	
	public void onResume() {
		if (mbUIPause) {
			// Reopens the last URL, then after 2 seconds on the host handler's thread seeks to the
			// saved position, but only for non-live URLs or playback streams.
			play(mVideoUrl);
			Runnable resumeThread = new Runnable() {
				@Override
				public void run() {
					if (mPrePosition != 0) {
						if (!isLiveUrl(mVideoUrl)) {
							seekTo(mPrePosition);
						} else if (isPlayBackStream()) {
							seekTo(mPrePosition);
						}
					}
					
					mPrePosition = 0;
				}
			};
		    
			mbUIPause = false;
			mhMsgHandler.postDelayed(resumeThread, 2000);
		}
	}
	
	private boolean isLiveUrl(String strUrl) {
		boolean bLive = false;
		
		if (strUrl.indexOf("vjms://") == 0) {
			int nSplit = strUrl.indexOf("|");
			int nLive = strUrl.indexOf("/live/");
			
			if (nLive != -1 && !(nLive > 0 && nSplit > 0 && nLive > nSplit)) {
				bLive = true;
			}
		}
		
		return bLive;
	}
}
