/*
 * Plays a stream by handing the incoming URL to a VJPlayer, which reports a local play URL back
 * through its UrlChanged callback. That callback posts to a main-thread handler. The first time,
 * showVideoView builds the media controller and the player listeners. After PlayerInfo marks the
 * activity visible, later URLs only reset the video path. Buffering events toggle a loading
 * overlay and a 40-second timeout timer whose expiry opens a dialog. VJPlayer errors, playback
 * errors, network loss and Back all lead to finish, which clears EPG flags, saves the VOD resume
 * position and stops both players.
 */
package com.selsatix.vjmedia.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatix.player.OnVJMSErrorListener;
import com.selsatix.player.UrlChanged;
import com.selsatix.player.VJPlayer;
import com.selsatix.vjmedia.R;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.selsatix.vjmedia.util.NetworkState;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.Logger;
import io.vov.vitamio.utils.StringUtils;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class vitamioplayerActivity extends Activity {
	private final String TAG = vitamioplayerActivity.class.getSimpleName();
	/**
	 * Source URL given to VJPlayer. It is also the key stored with the VOD resume position, and
	 * the text whose begin= parameter a playback seek rewrites.
	 */
	private String path = ""; 
	private final int REFRESHPROGRESS = 0x111;
	private final int SHOWCONTROLLER = 0x112;
	/**
	 * What-code for handler. It is sent while the activity is not yet marked visible, so the first
	 * reported URL triggers full view setup.
	 */
	private final int SHOW_VIDEOVIEW = 0x113;
	private static final String PATH_FIELD = "path";
	/**
	 * 播放路径
	 */
	private static final String PLAY_URL = "play_url";
	/**
	 * 存放epg数据库tab名称
	 */
	private static final String TAB_AUTOEPG = "tab_autoepg";
	/**
	 * 用来标识动态直播页面get
	 */
	private static final String IS_LIVE_PAGE = "isLivePage";
	/**
	 * 用来标识调用直播时，是否是直播文件
	 */
	private static final String IS_LIVE_PLAY = "isLivePlay";
	/**
	 * 存放直播路径
	 */
	private static final String LIVE_URL = "liveUrl";
	/**
	 * 分割path和播放位置的字符串
	 */
	private static final String LASTPOSITION_SPLIT = "|!|";
	/**
	 * 存放结束位置
	 */
	private static final String TB_VIDEO_PATH = "tb_video_path";
	private static final boolean mInstantSeeking = true;
	/**
	 * Playback length in ms taken from VJPlayer in onPrepared. Seek positions scale it by a bar
	 * progress out of 1000.
	 */
	private long mDuration;
	private boolean mDragging;
	private LinearLayout notelayout;
	private VJPlayer mVJMSServer = null;
	private MediaController mc = null;
	/**
	 * Newest URL reported by VJPlayer. Both showVideoView and changeUrlHandler read it when they
	 * run, so only the latest value is played.
	 */
	private String localPlayUrl = "";
	/**
	 * May start out null. Every user therefore creates an EPGDBInterface on demand before touching
	 * it.
	 */
	private EPGDBInterface db = ApkConfig.epgdbInterface;
	private final EPGPlayerInterface playerInterface = ApkConfig.epgPlayerInterface;
	private final EPGBrowserInterface browserInterface = ApkConfig.epgBrowserInterface;
	/**
	 * 上一次播放位置
	 */
	private long lastPlayPosition = 0;
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_VIDEOVIEW:
				showVideoView();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public static final String URL_CHANGED_ACTION = "com.talberix.URL_CHANGED";
	/**
	 * Only a message code for changeUrlHandler, which ignores what. Removing before sending
	 * collapses repeated callbacks into one pending reload.
	 */
	private static final int SHOWACTIVITY = 1;
	/**
	 * Sent to the controller's own handler after a seek, with a 1000 ms delay.
	 */
	private static final int HIDEACTIVITY = 2;
	@SuppressLint("HandlerLeak")
	private final Handler changeUrlHandler = new Handler() {
		// Reloads the VideoView with the newest localPlayUrl and keeps the existing controller and
		// listeners.
		public void handleMessage(Message msg) {
			mVideoView.setVideoPath(localPlayUrl);
		}
	};
	@SuppressLint("HandlerLeak")
	private final Handler exitHandler = new Handler() {
		// msg.what carries the VJPlayer error code. Code 520 shows a toast and finishes. Any other
		// code shows a dialog with the code in its text, and OK finishes. Touching outside cannot
		// dismiss the dialog, so the user must press OK.
		public void handleMessage(Message msg) {
			if(msg.what == 520){
				Logger.e(TAG, "Video playback is completed");
				initToast("Video playback is completed");
				finish();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(vitamioplayerActivity.this);
				builder.setTitle(R.string.mb_tip)
					.setMessage(getString(R.string.error_tips, msg.what + ""))
					.setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				Dialog d = builder.create();
				d.setCanceledOnTouchOutside(false);
				d.show();
			}
			
		}
	};
	@SuppressLint("HandlerLeak")
	private final Handler loadingVisibleHandler = new Handler() {
		// msg.what is View.VISIBLE or View.GONE itself, applied straight to the overlay. The
		// controller may show only while the overlay is gone, so GONE gives showable(true) and
		// VISIBLE gives showable(false).
		public void handleMessage(Message msg) {
			int visible = msg.what;
			notelayout.setVisibility(visible);
			if(mc != null){
				mc.showable(visible == View.GONE);
			}
		}
	};
	/**
	 * Start time of the current timeout check. Only startTimeoutCheck sets it.
	 */
	private long mLastPosTime = 0;
	/**
	 * Cancelled and nulled when buffering ends or the timeout fires. startTimeoutCheck makes a new
	 * one, because a cancelled java.util.Timer refuses new tasks.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Null means no timeout check is running. startTimeoutCheck and the Cancel button both test
	 * this before starting one.
	 */
	private TimerTask mTimerTask;
	private Dialog loadTimeoutDialog = null;
	@SuppressLint("HandlerLeak")
	private final Handler loadTimeoutHandler = new Handler() {
		// Stops the timer and clears both fields so a later check can start. The dialog is built
		// once and reused. OK finishes. Cancel starts a new check only if the video still isn't
		// playing and no task is pending.
		public void handleMessage(Message msg) {
			if(mTimer != null){
				mTimer.cancel();
				mTimer = null;
				mTimerTask = null;
			}
			
			if(loadTimeoutDialog == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(vitamioplayerActivity.this);
				builder.setTitle(R.string.mb_tip)
					.setMessage(R.string.load_timeout)
					.setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(R.string.mb_btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!mVideoView.isMediaPlaying() && mTimerTask == null){
								startTimeoutCheck();
							}
						}
					});
				
				loadTimeoutDialog = builder.create();
				loadTimeoutDialog.setCanceledOnTouchOutside(false);
				loadTimeoutDialog.show();
			}else{
				loadTimeoutDialog.show();
			}
		}
	};
	
	/**
	 * Last seek bar value on a 0–1000 scale. showVideoView applies it to each new controller so
	 * the bar keeps its place.
	 */
	private int progress = 0;
	/**
	 * Installed only for playback streams in onPrepared. Touch start is forwarded to the
	 * controller's own listener.
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mc.mSeekListener.onStartTrackingTouch(bar);
		}
		
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			try {
				// Only updates the time labels while dragging; no seek happens here. Example:
				// mDuration 3,600,000 ms and progress 250 give 900,000 ms. The product is computed
				// in long because mDuration is long.
				long newposition = mDuration * progress / 1000;
				String time = StringUtils.generateTime(newposition);
				if (null != mc.getInfoView()) {
					mc.getInfoView().setText(time);
				}
				
				if (null != mc.getCurrentTimeView()) {
					mc.getCurrentTimeView().setText(time);
				}
			} catch (Throwable e) {
				Logger.e(TAG, "onProgressChanged：" + e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			try {
				Logger.d(TAG, "onProgressChanged====mDragging:" + mDragging + "========progress:" + progress);
				// Stores the final bar value in the field. The parameter of onProgressChanged
				// shadows this field there.
				progress = bar.getProgress();
				mc.setProgress(progress);
				long newposition = mDuration * progress / 1000;
				String time = StringUtils.generateTime(newposition);
				if (mc.isInstantSeeking()) {
					String begin = "";
					// Splits the URL on '?' and '&' and takes the value of the first begin key. A
					// part without '=' is skipped by the length check.
					String[] parts = path.split("[\\?&]");
					if(parts != null && parts.length > 0){
						for (String part : parts) {
							String[] pair = part.split("\\=");
							if(pair[0] != null && pair[0].equals("begin") && pair.length > 1){
								begin = pair[1];
								break;
							}
						}
					}
					Logger.d(TAG, "onProgressChanged=====begin=" + begin);
					if(begin != null && !"".equals(begin)){
						// The URL writes the time as yyyyMMddTHHmmss. T becomes a space to match
						// the pattern, and the space becomes T again before the value goes back
						// into path.
						begin = begin.replace("T", " ");
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
						Date d = format.parse(begin);
						Calendar c = Calendar.getInstance();
						// New begin = old begin + seek offset. With the example above, 900,000 ms
						// moves it 15 minutes later.
						c.setTimeInMillis(d.getTime() + newposition);
						
						String newBegin = format.format(c.getTime());
						path = path.replace("begin=" + begin.replace(" ", "T"), "begin=" + newBegin.replace(" ", "T"));
						// The overlay shows and the controller is suppressed until the restarted
						// VJPlayer reports a URL and playback prepares.
						notelayout.setVisibility(View.VISIBLE);
						if(mc != null){
							mc.showable(false);
						}
						// The old VideoView playback and the old VJPlayer stop before a new
						// VJPlayer is built with the same callback routing as onCreate.
						mVideoView.stopPlayback();
						mVJMSServer.stop();
						mVJMSServer = new VJPlayer(new UrlChanged() {
							@Override
							public void onUrlChanged(String strURL) {
								Logger.d(TAG, "onUrlChanged:" + strURL);
								localPlayUrl = strURL;
								if(PlayerInfo.getActivityVisible()){
									changeUrlHandler.removeMessages(SHOWACTIVITY);
									changeUrlHandler.sendEmptyMessage(SHOWACTIVITY);
								}else{
									handler.removeMessages(SHOW_VIDEOVIEW);
									handler.sendEmptyMessage(SHOW_VIDEOVIEW);
								}
								
							}
						});
						mVJMSServer.setOnVJMSErrorListener(new OnVJMSErrorListener() {
							
							@Override
							public void onVJMSError(int nCode) {
								Logger.e(TAG, "onVJMSError====errorcode:" + nCode);
								exitHandler.sendEmptyMessage(nCode);
								
							}
						});
						mVJMSServer.setURL(path);
						mVJMSServer.start();
						// The buffer timeout is set after start, in the same order as onCreate and
						// openUrl.
						mVJMSServer.setVJMSBufferTimeout(60);
					}
					
					Logger.d(TAG, "onProgressChanged====newposition:" + time + ", mDuration:" + mDuration);
					if (null != mc.getInfoView()) {
						mc.getInfoView().setText(time);
					}
					
					if (null != mc.getCurrentTimeView()) {
						mc.getCurrentTimeView().setText(time);
					}
				}
				
				if (null != mc) {
					// Shows the controller for one second, schedules HIDEACTIVITY on its handler
					// and clears its dragging flag.
					mc.show(1000);
					
					mc.getHandler().removeMessages(HIDEACTIVITY);
					mc.getHandler().sendEmptyMessageDelayed(HIDEACTIVITY, 1000);
					mc.setIsDragging(false);
				}

				// STREAM_MUSIC is unmuted after every seek, whatever its earlier state.
				AudioManager am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				
			} catch (Throwable e) {
				Logger.e(TAG, "onProgressChanged：" + e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
	};
	private VideoView mVideoView;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, so the fullscreen setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏状态栏
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.vitamioplayer_layout);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		mVideoView = findViewById(R.id.surface_view);
		notelayout = findViewById(R.id.notetext);
		path = getIntent().getStringExtra("url");

		// With no url extra, or without the Vitamio libraries, the activity stays open with
		// nothing started.
		if (path == null || "".equals(path)){
			return;
		}
		if (!LibsChecker.checkVitamioLibs(this)){
			return;
		}
		if(mVJMSServer == null){
			mVJMSServer = new VJPlayer(new UrlChanged() {
				@Override
				public void onUrlChanged(String strURL) {
					Logger.d(TAG, "onUrlChanged:" + strURL);
					localPlayUrl = strURL;
					// showVideoView sets this flag. So the first URL builds the view and later
					// URLs only change the path.
					if (PlayerInfo.getActivityVisible()) {
						changeUrlHandler.removeMessages(SHOWACTIVITY);
						changeUrlHandler.sendEmptyMessage(SHOWACTIVITY);
					} else {
						handler.removeMessages(SHOW_VIDEOVIEW);
						handler.sendEmptyMessage(SHOW_VIDEOVIEW);
					}

				}
			});
			mVJMSServer.setOnVJMSErrorListener(new OnVJMSErrorListener() {

				@Override
				public void onVJMSError(int nCode) {
					Logger.e(TAG, "onVJMSError, errorcode:" + nCode);
					exitHandler.sendEmptyMessage(nCode);

				}
			});
		}
		mVJMSServer.setURL(path);
		mVJMSServer.start();
		mVJMSServer.setVJMSBufferTimeout(60);
	}
	
	private void showVideoView(){
		// Marks the activity visible first, so URLs reported after this take the lighter
		// changeUrlHandler path. Each call creates a new controller.
		try {
			PlayerInfo.setActivityVisible(true);
			mc = new MediaController(this);
			mVideoView.setMediaController(mc);
			mVideoView.setVideoPath(localPlayUrl);
			mc.setProgress(progress);
			mVideoView.requestFocus();
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					try {
						if (db == null) {
							db = new EPGDBInterface(getBaseContext());
						}
						mc.setFileName("");
						// Live streams hide the end time. Playback streams take their duration
						// from VJPlayer for the controller, the view and mDuration, and get the
						// seek listener.
						if (null != mVJMSServer && mVJMSServer.isLiveStream()) {
							mc.hideEndTime();
						}
						if (null != mVJMSServer && mVJMSServer.isPlayBackStream()) {
							mc.setEndTime(mVJMSServer.getPlayBackDuration());
							mVideoView.setDuration(mVJMSServer.getPlayBackDuration());
							mDuration = mVJMSServer.getPlayBackDuration();
							mc.setIsPlayback(true);
							mc.setPlaybackSeekListener(mSeekListener);
						}
						mediaPlayer.setPlaybackSpeed(1.0f);
						mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
						mVideoView.setIsLive(mVJMSServer.isLiveStream());
						// Live playback records the page URL, both live flags and path in the
						// tab_autoepg table. Other streams blank those entries, and finish also
						// blanks the live URL and play flag.
						if (null != mVJMSServer && mVJMSServer.isLiveStream()) {
							String pageUrl = db.getItemByKey(TAB_AUTOEPG, PLAY_URL);
							mVideoView.setEPGObject(browserInterface, playerInterface, db);
							mVideoView.setLivePageUrl(pageUrl);
							db.saveItem(TAB_AUTOEPG, IS_LIVE_PAGE, "yes");
							db.saveItem(TAB_AUTOEPG, IS_LIVE_PLAY, "yes");
							db.saveItem(TAB_AUTOEPG, LIVE_URL, path);
						} else {

							db.saveItem(TAB_AUTOEPG, IS_LIVE_PAGE, "");

							db.saveItem(TAB_AUTOEPG, IS_LIVE_PLAY, "");
							db.saveItem(TAB_AUTOEPG, LIVE_URL, "");
						}
						
						// The VOD resume entry is stored as path + "|!|" + position. Paths are
						// compared only up to the last "?key=". So X?key=a|!|65000 matches a
						// current X?key=b and seeks to 65000 ms.
						if (null != mVJMSServer && mVJMSServer.isVodFile()) {
							mc.setIsVod(true);
							if (db == null) {
								db = new EPGDBInterface(getBaseContext());
							}
							String lastPlayPath = db.getItemByKey(TB_VIDEO_PATH, PATH_FIELD);
							lastPlayPosition = 0;
							if (lastPlayPath != null && path != null) {
								//判断最后一次播放的path是否相同。如果path不相同，清空上次数据。如果相同，则进行跳转
								if(lastPlayPath.lastIndexOf("?key=") != -1 && path.lastIndexOf("?key=") != -1 && lastPlayPath.substring(0, lastPlayPath.lastIndexOf("?key=")).equals(path.substring(0, path.lastIndexOf("?key=")))){
									String lastPosition = lastPlayPath.substring(lastPlayPath.indexOf(LASTPOSITION_SPLIT)
											+ LASTPOSITION_SPLIT.length());
									lastPlayPosition = Long.valueOf(lastPosition);
								}
							}
							Logger.d(TAG, "seek to lastPlayPosition:" + lastPlayPosition);
							// Resets the stored position to 0 at once. saveLastPosition in finish
							// writes the real position later.
							db.saveItem(TB_VIDEO_PATH, PATH_FIELD, path + LASTPOSITION_SPLIT + 0);
							
							if (lastPlayPosition > 0) {
								mVideoView.seekTo(lastPlayPosition);
							}
						}
						
						// The overlay hides once the player has prepared.
						notelayout.setVisibility(View.GONE);
					} catch (Throwable e) {
						Logger.e(TAG, e.getMessage(), e);
						throw new RuntimeException(e);
					}
				}
			});

			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Any playback error ends the activity.
					Logger.e(TAG, "onError====what:" + what + ", extra:" + extra);
					finish();
					return false;
				}
			});

			mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@SuppressLint("SdCardPath")
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// The buffering percentage is drawn only while the overlay is visible.
					if (notelayout.getVisibility() == View.VISIBLE) {
						TextView txtLoading = notelayout.findViewById(R.id.textView1);
						txtLoading.setText("Loading....." + percent + "%");
					}

				}
			});
			mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					try {
						// Buffering start shows the overlay and starts the timeout check.
						// Buffering end hides it and drops the timer, so the next start builds a
						// fresh Timer.
						if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
							loadingVisibleHandler.removeMessages(View.VISIBLE);
							loadingVisibleHandler.sendEmptyMessage(View.VISIBLE);
							if (mTimerTask == null) {
								startTimeoutCheck();
							}
						}
						if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
							loadingVisibleHandler.removeMessages(View.GONE);
							loadingVisibleHandler.sendEmptyMessage(View.GONE);
							if(mTimer != null){
								mTimer.cancel();
								mTimer = null;
								mTimerTask = null;
							}
						}
					} catch (Throwable e) {
						Logger.e(TAG, e.getMessage(), e);
						throw new RuntimeException(e);
					}
					return true;
				}
			});
		} catch (Throwable e) {
			Logger.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	
	}
	
	private void startTimeoutCheck(){
		// Runs at most one task at a time. The task ticks every 1000 ms from now. mLastPosTime is
		// set only here, so diff passes 40,000 on the tick at about 41,000 ms.
		try {
			if(mTimerTask == null)
			{
				mLastPosTime = System.currentTimeMillis();
	
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						long diff = System.currentTimeMillis() - mLastPosTime;
						 //超时？
						if(diff > (1000 * 40))
						{
							// The task cancels itself and posts to the main thread, because
							// dialogs and fields are handled there.
							Logger.d(TAG, "wait seconds:" + diff / 1000);
							
							// loadTimeoutHandler drops mTimer and mTimerTask on the main thread.
							cancel();
							loadTimeoutHandler.removeMessages(1);
							loadTimeoutHandler.sendEmptyMessage(1);
						}
					}
				};
	
				// Needed after buffering end or loadTimeoutHandler has cancelled and nulled the
				// Timer.
				if (mTimer == null){
					mTimer = new Timer();
				}
	
				mTimer.schedule(mTimerTask, 0, 1000);
			}
		} catch (Throwable e) {
			Logger.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	

	@Override  
	protected void onDestroy() {  
		Logger.e(TAG, "onDestroy");
		super.onDestroy();  
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen always ends playback.
		finish();
	}

	@Override
	protected void onPause() {
		// Receivers are registered only between onResume and onPause, in matching pairs.
		unRegisterReciever();
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerReciever();
		super.onResume();
	}
	@Override
	public void finish(){
		// Order matters here. saveLastPosition reads the controller labels and needs mVJMSServer,
		// so it runs before the players stop. Nulling mVJMSServer makes later finish calls, such
		// as from onStop, skip the save and keep the stored position.
		if(db == null){
			db = new EPGDBInterface(getBaseContext());
		}
		db.saveItem(TAB_AUTOEPG, LIVE_URL, "");
		db.saveItem(TAB_AUTOEPG, IS_LIVE_PLAY, "");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(loadTimeoutDialog != null){
			loadTimeoutDialog.dismiss();
		}
		saveLastPosition();
		PlayerInfo.setActivityVisible(false);
		if(mVideoView != null){
			mVideoView.stopPlayback();
		}
		if(mVJMSServer != null){
			mVJMSServer.stop();
			mVJMSServer = null;
		}
		super.finish();
		Logger.e(TAG, "finished");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(vitamioplayerActivity.this);
			builder.setTitle(R.string.mb_tip)
				.setMessage(R.string.exit_play)
				.setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.mb_btn_cancel, null);
			Dialog d = builder.create();
			d.setCanceledOnTouchOutside(false);
			d.show();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}
	
	private void saveLastPosition(){
		// The position comes from the controller's text labels. Example: end 01:00:00 and current
		// 00:59:58 give 3,598,000 ≥ 3,597,000, so 0 is stored and the file restarts from the
		// start.
		if (null != mVJMSServer && mVJMSServer.isVodFile() && mc != null) {
			if(db == null){
				db = new EPGDBInterface(getBaseContext());
			}
			String durationTime = mc.getEndTimeView().getText().toString();
			String currentTime = mc.getCurrentTimeView().getText().toString();
			long duration = StringUtils.toMills(durationTime);
			long lastPosition = StringUtils.toMills(currentTime);
			if(lastPosition >= (duration - (3 * 1000))){
				lastPosition = 0;
			}
			db.saveItem(TB_VIDEO_PATH, PATH_FIELD, path + LASTPOSITION_SPLIT + lastPosition);
		}
	}
	

	
	public void openUrl(String strPath) {
		// Switches sources in place. The old players stop and a new VJPlayer starts. View setup or
		// path reload then follows from its UrlChanged callback, with the overlay shown and the
		// controller hidden meanwhile.
		Logger.d(TAG, "openUrl");
		if(mVideoView != null)
		{
			mVideoView.hideDialog();
		}
		path = strPath;
		try {
			notelayout.setVisibility(View.VISIBLE);
			if(mc != null){
				mc.hide();
				mc.showable(false);
			}
			if(mVideoView != null){
				mVideoView.stopPlayback();
			}
			if(mVJMSServer != null){
				mVJMSServer.stop();
			}
			mVJMSServer = new VJPlayer(new UrlChanged() {
				@Override
				public void onUrlChanged(String strURL) {
					Logger.d(TAG, "onUrlChanged:" + strURL);
					localPlayUrl = strURL;
					if(PlayerInfo.getActivityVisible()){
						changeUrlHandler.removeMessages(SHOWACTIVITY);
						changeUrlHandler.sendEmptyMessage(SHOWACTIVITY);
					}else{
						handler.removeMessages(SHOW_VIDEOVIEW);
						handler.sendEmptyMessage(SHOW_VIDEOVIEW);
					}
					
				}
			});
			mVJMSServer.setOnVJMSErrorListener(new OnVJMSErrorListener() {
				
				@Override
				public void onVJMSError(int nCode) {
					Logger.e(TAG, "onVJMSError====errorcode:" + nCode);
					exitHandler.sendEmptyMessage(nCode);
					
				}
			});
			mVJMSServer.setURL(strPath);
			mVJMSServer.start();
			mVJMSServer.setVJMSBufferTimeout(60);
		} catch (Throwable e) {
			Logger.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	private final BroadcastReceiver urlChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent it) {
			// Only the URL-change action is handled, and its url extra goes straight to openUrl.
			if(it.getAction().equals(URL_CHANGED_ACTION)){
				String strPath = it.getStringExtra("url");
				openUrl(strPath);
			}
		}
	};
	protected static final String NET_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	private final BroadcastReceiver netStateBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the network returns, a stopped video restarts. When it is lost, playback pauses
			// and a dialog opens whose OK finishes. Every loss event opens a new dialog.
			if(intent.getAction().equals(NET_STATE_CHANGE)){
				if(NetworkState.isNetworkAvailable(getBaseContext())){
					if(mVideoView != null && !mVideoView.isMediaPlaying() && mVJMSServer != null){
						mVideoView.start();
					}
				}else{
					if(mVideoView != null){
						mVideoView.pause();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(vitamioplayerActivity.this);
					builder.setTitle(R.string.mb_tip)
					.setMessage(R.string.network_disconnect)
					.setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(R.string.mb_btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog d = builder.create();
					d.setCanceledOnTouchOutside(false);
					d.show();
				}
			}
		}
	};
	
	/**   
	 * 注册广播       
	 */
	protected void registerReciever() {
		// Listens for the URL-change action and for connectivity changes. onPause undoes both
		// registrations.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(URL_CHANGED_ACTION);
		// 注册广播
		registerReceiver(urlChangeReceiver, intentFilter);
		
		IntentFilter netStateFilter = new IntentFilter();
		netStateFilter.addAction(NET_STATE_CHANGE);
		registerReceiver(netStateBroadcastReceiver, netStateFilter);
	}

	/**
	 * 注销广播
	 */    
	protected void unRegisterReciever() {
		// 注销广播
		if (null != urlChangeReceiver) {
			unregisterReceiver(urlChangeReceiver);
		}
		
		if(null != netStateBroadcastReceiver){
			unregisterReceiver(netStateBroadcastReceiver);
		}
		
	}
	@SuppressLint("InflateParams")
	private void initToast(String strMsg)
	{
		// A custom toast view: black background with 24sp white text, padded with spaces.
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundResource(R.color.black);
		
		//添加TextView
		TextView tv = new TextView(this);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setText(" " + strMsg + " ");
		layout.addView(tv);
		
		Toast t = new Toast(this);
		t.setDuration(Toast.LENGTH_LONG);
		t.setView(layout);
		t.show();
	}
	
	
	
}
