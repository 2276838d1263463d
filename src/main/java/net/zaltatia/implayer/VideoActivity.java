/*
 * Plays one video file named by the "Path" intent extra, either through the platform MediaPlayer
 * in a HardVideoView or through LibFFmpeg drawing into a ScreenView, switching to the latter when
 * the former fails or reports zero width. onCreate reads preferences and device state, wires the
 * controls and calls testMovie, which probes the file, loads a matching .smi or .srt subtitle list
 * and then calls openMovie. During playback, Handlers poll subtitles every 300 ms, refresh the
 * status overlay every 500 ms and hide it after five seconds. onPause saves the position and, once
 * per instance as guarded by mFinished, tears playback down and finishes.
 */
package net.zaltatia.implayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import net.zaltatia.libsubtitle.SubtitleElement;
import net.zaltatia.libsubtitle.SubtitleTypeReader;
import net.zaltatia.libsubtitle.smitotext.SmiToText;
import net.zaltatia.libsubtitle.srttotext.SrtToText;

public class VideoActivity extends Activity {

	/**
	 * Created in onCreate and held statically, so every instance and any code reading
	 * VideoActivity.mUtil sees the one made by the latest onCreate.
	 */
	static iMPlayerUtil mUtil;
	/**
	 * Display size in pixels, overwritten from the default display in each onCreate; the 800x480
	 * values only hold before the first onCreate. Every ratio and size choice in scaleScreen,
	 * getScaleFactor and openMovie compares against these.
	 */
	static int mScreenWidth = 800;
	static int mScreenHeight = 480;

	/**
	 * Subtitle cues in the order the parser returns them; null until ReadSubtitleListAndPlayJob
	 * fills it, and showSubtitle and seekSubtitle do nothing while it is null.
	 */
	SubtitleElement[] mSubtitleList = null;
	/**
	 * Index of the cue currently shown; -1 means none has been reached yet, and the update
	 * runnable treats -1 and the second-to-last index as special cases. It is also the lock object
	 * used by the subtitle runnable and seekSubtitle.
	 */
	Integer mSubtitleIndex = -1;
	iMPlayerPhoneStateListener mPhoneStateListener;

	PowerManager mPowerManager;
	PowerManager.WakeLock mWakeLock = null;

	/**
	 * Start time in seconds of the cue last put on screen, or 0 once the text view was cleared;
	 * the update runnable blanks the text when media time passes this plus MAX_SUBTITLE_TIME.
	 */
	float mLastShowSubtitleDisplayTime = 0;
	final float MAX_SUBTITLE_TIME = 5;
	ScreenView mScreenView;
	HardVideoView mVideoView;
	TextView mSubtitleTextView;
	/**
	 * True while the status overlay is visible; touch and menu handlers use it to toggle, and the
	 * 500 ms refresher only reschedules itself while it is true.
	 */
	boolean mShowStatusLayout = true;
	final int STATUS_LAYOUT_SHOW_TIME = 5000;
	final int SUBTITLE_UPDATE_INTERVAL = 300;
	Handler mStatusLayoutHideHandler;
	Handler mStatusLayoutUpdateHandler;
	Handler mSubtitleUpdateHandler;
	/**
	 * Total length in seconds, taken from getMovieInfo2 (milliseconds / 1000), the LibFFmpeg total
	 * length or the MediaPlayer duration; while it is 0 the seek bar progress is not updated.
	 */
	float mMediaLength = 0;
	boolean mFinished = false;
	boolean mCreated = false;
	/**
	 * Format for the clock in the status overlay, rebuilt in onCreate with the user's locale and
	 * falling back to English when that throws.
	 */
	SimpleDateFormat mTimeFormat = new SimpleDateFormat("a hh:mm");
	int mBatteryPercent = 100;
	String mFileInfo = "";
	int mVideoWidth = 0;
	int mVideoHeight = 0;
	/**
	 * Monitor that scaleScreen waits on, for up to one second, while the ScreenView draw thread is
	 * running.
	 */
	Boolean mDrawThreadWaitFlag = false;
	boolean mIsShowMovieInfo = false;
	/**
	 * Seconds jumped by the previous/next buttons and the arrow keys, read from the seek-interval
	 * preference.
	 */
	int mSeekInterVal = 15;
	/**
	 * Window brightness override from 0 to 1 that the plus and minus buttons step by 0.1.
	 */
	float mScreenBright = 1;
	/**
	 * System brightness mode read at start and written back in onPause, because the brightness
	 * buttons switch the system to manual mode.
	 */
	int mScreenBrightMode = 0;
	/**
	 * Current software play rate in percent, kept between 50 and 150 by the buttons and passed to
	 * LibFFmpeg as a factor, so 110 becomes 1.1.
	 */
	int mPlayRate = 100;
	String mFilePath;
	/**
	 * Seconds added to each cue's lead time: a positive value makes cues appear earlier, since the
	 * show test is start - 0.5 - sync < media time.
	 */
	float mSubtitleSyncTime = 0;
	boolean mForceSoftCodec = false;
	boolean mForceHardCodec = false;
	boolean mUseArrowKey = false;
	/**
	 * Set from the intent when playback restarts in software mode; openMovie turns on LibFFmpeg
	 * fast seek only around the openFile call, then clears this and restores the preference.
	 */
	boolean mFastSeekStart = false;
	boolean mSubtitleLoaded = false;
	boolean mBackKeyPressed = false;
	/**
	 * Set when getMovieInfo2 fails; openMovie then skips the initial scaling and the prepared
	 * listener fills size, length and scale from MediaPlayer instead.
	 */
	boolean mDelayedMovieInfoGet = false;
	/**
	 * Play rate in percent passed through the intent on a software restart; any value but 100
	 * selects the PlayRate control and is applied after openFile.
	 */
	int mStartUpPlayRate = 100;

	/**
	 * Which renderer is active: ScreenView for the LibFFmpeg decoder, VideoView for the
	 * HardVideoView player. Nearly every control and time lookup branches on this.
	 */
	enum ScreenMode {
		ScreenView, VideoView
	};

	enum ExtraControlMode {
		Brightness, SubtitleSync, PlayRate
	};

	/**
	 * In the windowed ScreenView path RATIO_FULL fits the whole picture keeping its ratio, FULL
	 * stretches it to the screen ratio and RATIO_CUT_FULL fills the screen ratio and crops the
	 * overflow; scaleScreen holds the numbers.
	 */
	enum ScreenScaleMode {
		RATIO_FULL, FULL, RATIO_CUT_FULL
	};

	/**
	 * Chooses whether a screen touch (onTouchEvent) or the menu key (onKeyUp) toggles the status
	 * overlay.
	 */
	enum ScreenLockMode {
		SCREEN_TOUCH, MENU_BUTTON
	};

	ScreenMode mScreenMode = ScreenMode.ScreenView;
	ExtraControlMode mExtraControlMode = ExtraControlMode.Brightness;
	ScreenScaleMode mScreenScaleMode = ScreenScaleMode.RATIO_FULL;
	ScreenLockMode mScreenLockMode = ScreenLockMode.SCREEN_TOUCH;

	/**
	 * Also called directly from onResume after onPause cleared mCreated, and from the play-rate
	 * buttons after onStop, so each step must tolerate running again on the same instance; that is
	 * why the phone listener and wake lock are released before new ones are made.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The decoder instance is initialized before anything below reaches
		// LibFFmpeg.getInstance().
		LibFFmpeg.InitInstance();
		mCreated = true;
		mSubtitleList = null;
		mSubtitleLoaded = false;
		// Without a file path there is nothing to play, so control goes to the iMPlayer activity
		// and this one finishes before touching the layout.
		if (this.getIntent().getStringExtra("Path") == null) {
			this.startActivity(new Intent(this, iMPlayer.class));
			this.finish();
			return;
		}
		
		mFastSeekStart = this.getIntent().getBooleanExtra("FastSeekStart",
				false);
		mStartUpPlayRate = this.getIntent().getIntExtra("PlayRate", 100);
		
		// A startup rate other than 100 comes from a play-rate restart; it selects the PlayRate
		// control so the plus and minus buttons keep adjusting it.
		if (mStartUpPlayRate != 100)
		{
			this.setExtraControlMode(ExtraControlMode.PlayRate);
			mPlayRate = mStartUpPlayRate;
		}
		
		
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// onCreate can run again on this instance, so an older listener is removed first.
		if (mPhoneStateListener != null)
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mPhoneStateListener = new iMPlayerPhoneStateListener(this);
		telephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// SoftCodec forces the LibFFmpeg path; HardCodec stops the error and zero-width handlers
		// from falling back to it.
		mForceSoftCodec = this.getIntent().getBooleanExtra("SoftCodec", false);
		mForceHardCodec = this.getIntent().getBooleanExtra("HardCodec", false);

		mUtil = new iMPlayerUtil(this);

		try {
			mScreenBright = android.provider.Settings.System.getInt(
					this.getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		try {
			mScreenBrightMode = android.provider.Settings.System.getInt(
					this.getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// The window value replaces the one read from system settings; a window with no override
		// reports a negative value, which the plus button turns into 1.0 and the minus button into
		// 0.1.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		mScreenBright = lp.screenBrightness;

		// Throws NumberFormatException if the stored preference is not an integer.
		mSeekInterVal = Integer.parseInt(mUtil.getPreference(
				R.string.settingEtcSeekInterval, "15"));

		if (mUtil.getPreference(R.string.settingEtcHoldMode, "ScreenTouch")
				.equals("ScreenTouch"))
			mScreenLockMode = ScreenLockMode.SCREEN_TOUCH;
		else
			mScreenLockMode = ScreenLockMode.MENU_BUTTON;

		try {
			mTimeFormat = new SimpleDateFormat("a hh:mm", mUtil.getLocale());
		} catch (Exception e) {
			mTimeFormat = new SimpleDateFormat("a hh:mm", Locale.ENGLISH);
		}

		mPowerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);

		// Releasing a lock left from an earlier run of onCreate keeps one wake lock acquired at a
		// time; onPause releases it again.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		// Keeps the screen on and bright for the whole playback.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");

		mWakeLock.acquire();

		// The width and height reflect the current orientation and are stored in the static fields
		// shared with other instances.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		this.setContentView(R.layout.video);

		ImageButton bu = (ImageButton) this.findViewById(R.id.playButton);
		bu.setOnClickListener(mPlayButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.pauseButton);
		bu.setOnClickListener(mPauseButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.nextButton);
		bu.setOnClickListener(mNextButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.prevButton);
		bu.setOnClickListener(mPrevButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.screenSizeButton);
		bu.setOnClickListener(mScaleModeButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.infoButton);
		bu.setOnClickListener(mMovieInfoButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.extraControlPlusImageButton);
		bu.setOnClickListener(mPlusButtonClickListener);

		bu = (ImageButton) this
				.findViewById(R.id.extraControlMinusImageButton);
		bu.setOnClickListener(mMinusButtonClickListener);

		bu = (ImageButton) this.findViewById(R.id.extraControlImageButton);
		bu.setOnClickListener(mExtraControlButtonClickListener);

		mSubtitleTextView = (TextView) this.findViewById(R.id.subtitleTextView);

		// mParent is set before initVideoView runs, and the same is done for the HardVideoView
		// below.
		mScreenView = (ScreenView) this.findViewById(R.id.screenView);
		mScreenView.mParent = this;
		mScreenView.initVideoView();

		mVideoView = (HardVideoView) this.findViewById(R.id.videoView);
		mVideoView.mParent = this;

		// Completion, error and prepared callbacks drive end-of-media handling and the fallback to
		// the LibFFmpeg path.
		mVideoView.setOnCompletionListener(mHardMediaEndLisntener);
		mVideoView.setOnErrorListener(mHardErrorListener);
		mVideoView.setOnPreparedListener(mPreparedListener);

		mStatusLayoutHideHandler = new Handler();
		mStatusLayoutUpdateHandler = new Handler();

		// Fast seek mode is 1 or 0 from the preference; openMovie may override it for the duration
		// of a restart's openFile.
		LibFFmpeg.getInstance().setFastSeekMode(
				mUtil.getPreference().getBoolean(
						mUtil.getResourceString(R.string.settingVideoFastSeekMode),
						false) ? 1 : 0);

		mUseArrowKey = mUtil.getPreference().getBoolean(
				mUtil.getResourceString(R.string.settingEtcUseKeyBall), false);

		String moviepath = this.getIntent().getStringExtra("Path");
		mFilePath = moviepath;

		// The ScreenView render wait is armed here and released only at the end of the LibFFmpeg
		// branch of openMovie.
		mScreenView.mRenderWaitFlag = true;

		testMovie(moviepath);
	}

	/**
	 * Sets the scale mode and applies it to the active renderer. For ScreenView it first flags
	 * mScreenModeChanged for the draw thread and waits up to a second on mDrawThreadWaitFlag, then
	 * writes the new geometry and notifies mScreenModeChanged. Full-screen mode, set in openMovie
	 * for oversized video, computes a target rectangle on a half-size canvas; windowed mode sets a
	 * draw offset and the surface fixed size. VideoView delegates to HardVideoView.ScaleScreen.
	 */
	void scaleScreen(ScreenScaleMode scaleMode) {
		if (mScreenMode == ScreenMode.ScreenView) {
			if (mScreenView.mFullScreenMode) {
				if (mScreenView.mDrawThreadFlag) {
					mScreenView.mScreenModeChanged = true;

					synchronized (mDrawThreadWaitFlag) {

						try {
							mDrawThreadWaitFlag.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				mScreenScaleMode = scaleMode;

				// Full-screen mode works on half the video size. Example, 1920x1080 on 800x480:
				// width 960, height 540, videoRatio 1.78, screenRatio 1.67, so the canvas becomes
				// 960 x 576 after the wider-video adjustment below.
				int width = mVideoWidth / 2;
				int height = mVideoHeight / 2;

				float videoRatio = (float) width / height;
				float screenRatio = (float) mScreenWidth
						/ mScreenHeight;

				float screenWidth = height * screenRatio;
				float screenHeight = height;

				// A video wider than the screen ratio widens the canvas to the video width and
				// derives its height from the screen ratio instead.
				if (videoRatio > screenRatio) {
					screenWidth = width;
					screenHeight = width / screenRatio;
				}

				// Continuing 1920x1080: screenRatio is not above videoRatio, so the 960x540
				// picture is centered vertically at y = (576 - 540) / 2 = 18, giving Rect(0, 18,
				// 960, 558).
				if (ScreenScaleMode.RATIO_FULL == scaleMode) {
					int w, h, x, y;
					if (screenRatio > videoRatio) {
						w = width;
						h = height;
						x = (int) ((screenWidth - width) / 2);
						y = 0;
					} else {
						w = width;
						h = height;
						x = 0;
						y = (int) ((screenHeight - height) / 2);
					}

					mScreenView.mFullScreenTargetRect = new Rect(x, y, w + x, h
							+ y);
				} else if (ScreenScaleMode.FULL == scaleMode) {
					mScreenView.mFullScreenTargetRect = new Rect(0, 0, width,
							height);
				} else if (ScreenScaleMode.RATIO_CUT_FULL == scaleMode) {
					int w, h, x, y;
					if (screenRatio > videoRatio) {
						w = (int) screenWidth;
						h = (int) (screenWidth / screenRatio);
						x = 0;
						y = (int) (-(screenHeight - h) / 2);
					} else {
						w = (int) (screenHeight * screenRatio);
						h = (int) screenHeight;
						x = (int) (-(screenWidth - w) / 2);
						y = 0;
					}

					mScreenView.mFullScreenTargetRect = new Rect(x, y, w + x, h
							+ y);
				}

				// Wakes the draw thread waiting on the mScreenModeChanged object so it picks up
				// the new geometry.
				synchronized (mScreenView.mScreenModeChanged) {
					mScreenView.mScreenModeChanged.notify();
				}
			} else {
				if (mScreenView.mDrawThreadFlag) {
					mScreenView.mScreenModeChanged = true;

					synchronized (mDrawThreadWaitFlag) {
						try {
							mDrawThreadWaitFlag.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				mScreenScaleMode = scaleMode;

				// Windowed mode uses the full decoded size, and the surface fixed size takes the
				// screen ratio so the system scales it to the display.
				int width = mVideoWidth;
				int height = mVideoHeight;

				float videoRatio = (float) width / height;
				float screenRatio = (float) mScreenWidth
						/ mScreenHeight;

				// Example, 640x360 on 800x480: videoRatio 1.78 is above screenRatio 1.67, so the
				// surface is 640 x 384 and the picture is drawn at y = (384 - 360) / 2 = 12,
				// leaving bars above and below.
				if (ScreenScaleMode.RATIO_FULL == scaleMode) {
					int w, h, x, y;
					if (screenRatio > videoRatio) {
						w = (int) (height * screenRatio);
						h = height;

						x = (w - width) / 2;
						y = 0;
					} else {
						w = width;
						h = (int) (width / screenRatio);

						x = 0;
						y = (h - height) / 2;
					}

					mScreenView.mDrawPosX = x;
					mScreenView.mDrawPosY = y;
					mScreenView.getHolder().setFixedSize(w, h);
				} else if (ScreenScaleMode.FULL == scaleMode) {
					mScreenView.mDrawPosX = 0;
					mScreenView.mDrawPosY = 0;
					mScreenView.mDrawWidth = (int) (height * screenRatio);
					mScreenView.mDrawHeight = height;

					mScreenView.getHolder().setFixedSize(
							(int) (height * screenRatio), height);
				} else if (ScreenScaleMode.RATIO_CUT_FULL == scaleMode) {
					int w, h, x, y;
					if (screenRatio > videoRatio) {
						w = width;
						h = (int) (width / screenRatio);

						x = 0;
						y = -(height - h) / 2;
					} else {
						w = (int) (height * screenRatio);
						h = height;

						x = -(width - w) / 2;
						y = 0;
					}

					mScreenView.mDrawPosX = x;
					mScreenView.mDrawPosY = y;
					mScreenView.getHolder().setFixedSize(w, h);
				}

				synchronized (mScreenView.mScreenModeChanged) {
					mScreenView.mScreenModeChanged.notify();
				}
			}
		} else {
			mScreenScaleMode = scaleMode;
			mVideoView.ScaleScreen(scaleMode);
		}
	}

	/**
	 * Returns the smallest divisor among 2, 3, 4 and 5 that brings both dimensions below the
	 * screen size, or 1 if none does. Example: 1920x1080 on 800x480 fails at 2 because 960 is not
	 * below 800, and returns 3 (640x360).
	 */
	float getScaleFactor(int w, int h) {

		float[] factor = { 2, 3, 4, 5 };

		for (int i = 0; i < factor.length; i++) {
			if (w / factor[i] < mScreenWidth && h / factor[i] < mScreenHeight)
				return factor[i];
		}

		return 1;
	}

	/**
	 * Probes the file, applies the subtitle style, looks for a subtitle file beside the video and
	 * opens the movie, either directly or after ReadSubtitleListAndPlayJob parses the list.
	 * Playback is first tried in hardware mode unless SoftCodec was requested.
	 */
	void testMovie(String moviepath) {

		try {
			// The probe string is read as length in milliseconds, width and height separated by
			// commas; any failure, including a parse error, defers these values to the prepared
			// listener through mDelayedMovieInfoGet.
			String movieInfo = LibFFmpeg.getInstance().getMovieInfo2(moviepath);
			StringTokenizer tok = new StringTokenizer(movieInfo, ",");

			mMediaLength = Integer.parseInt(tok.nextToken()) / 1000.f;
			mVideoView.mVideoWidth = Integer.parseInt(tok.nextToken());
			mVideoView.mVideoHeight = Integer.parseInt(tok.nextToken());
		} catch (Exception ex) {
			mDelayedMovieInfoGet = true;
		}

		// With subtitles turned off no subtitle file is looked up and mSubtitleList stays null.
		if (false == mUtil.getPreference().getBoolean(
				mUtil.getResourceString(R.string.settingSubtitleVisible), true)) {
			if (mForceSoftCodec) {
				openMovie(moviepath, false);
			} else {
				openMovie(moviepath, true);
			}

			return;
		}

		String size = mUtil.getPreference().getString(
				mUtil.getResourceString(R.string.settingSubtitleSize), "20");
		String color = mUtil.getPreference(R.string.settingSubtitleColor,
				"#FFFFFF");

		TextView t = (TextView) this.findViewById(R.id.subtitleTextView);
		// Throws NumberFormatException if the size preference is not an integer.
		t.setTextSize(Integer.parseInt(size));

		// "#RRGGBB" -> opaque ARGB
		color = color.substring(1, color.length());
		// Example: "#FFFF00" parses to 0xFFFF00, and adding 0xFF000000 gives 0xFFFFFF00, fully
		// opaque yellow.
		t.setTextColor(ColorStateList.valueOf(0xFF000000
				+ Integer.parseInt(color, 16)));

		// A subtitle must share the video's path up to the last dot: movie.avi looks for movie.smi
		// first and then movie.srt, and SubtitleTypeReader reads the type from the file. A path
		// with no dot gets no subtitle.
		int index = moviepath.lastIndexOf('.');
		String type = "";
		String subpath = "";

		if (index != -1) {
			subpath = moviepath.substring(0, index) + "." + "smi";

			if (new File(subpath).isFile() == true)
				type = SubtitleTypeReader.ReadType(subpath);
			else {
				if (type.equals("none") == true
						|| new File(subpath).isFile() == false) {
					subpath = moviepath.substring(0, moviepath
							.lastIndexOf('.'))
							+ "." + "srt";

					if (new File(subpath).isFile() == true)
						type = SubtitleTypeReader.ReadType(subpath);
				}
			}
		}

		// Both formats go through the same progress-dialog job, which opens the movie once parsing
		// finishes; any other type, or a list already loaded, opens at once.
		if (type.equals("smi") && mSubtitleLoaded == false) {
			mUtil
					.showProgressDialogWithHeavyJob(
							new ReadSubtitleListAndPlayJob(moviepath, subpath,
									type),
							mUtil.getResourceString(R.string.loadSubtitleDialogMessage));
		} else if (type.equals("srt") && mSubtitleLoaded == false) {
			mUtil
					.showProgressDialogWithHeavyJob(
							new ReadSubtitleListAndPlayJob(moviepath, subpath,
									type),
							mUtil.getResourceString(R.string.loadSubtitleDialogMessage));
		} else {
			if (mForceSoftCodec) {
				openMovie(moviepath, false);
			} else {
				openMovie(moviepath, true);
			}
		}

	}

	/**
	 * Parses the subtitle file into mSubtitleList and then posts openMovie with runOnUiThread, so
	 * playback opens only after the list exists.
	 */
	private class ReadSubtitleListAndPlayJob implements
			iMPlayerUtil.ProgressDialogJob {

		String mSubPath;
		String mType;

		public ReadSubtitleListAndPlayJob(String moviepath, String subpath,
				String type) {
			mSubPath = subpath;
			mType = type;
			// Marked loaded as soon as the job is built, so openMovie starts the subtitle poller
			// once playback opens.
			mSubtitleLoaded = true;
		}

		@Override
		public Object job() {
			if (mType.equals("smi")) {
				// SMI files are filtered by the language preference, falling back to the resource
				// default.
				mSubtitleList = SmiToText
						.getConvertedList(
								mSubPath,
								mUtil
										.getPreference(
												R.string.settingSubtitleSmiLanguage,
												mUtil
														.getResourceString(R.string.settingSubtitleSmiLanguageDefaultValue)))
						.toArray(new SubtitleElement[0]);
			} else if (mType.equals("srt")) {
				mSubtitleList = SrtToText.getConvertedList(
						mSubPath).toArray(new SubtitleElement[0]);
			}

			VideoActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mForceSoftCodec) {
						openMovie(mFilePath, false);
					} else {
						openMovie(mFilePath, true);
					}
				}
			});

			return null;
		}

	}

	/**
	 * Starts playback of the path in the renderer chosen from hardPlay and mForceSoftCodec, sizes
	 * and scales the output, fills the status and info texts and starts subtitles if loaded.
	 * Hardware mode resumes from the saved history position through seekTo in milliseconds;
	 * software mode passes it to openFile in seconds. The error and prepared listeners call it
	 * with hardPlay false as their fallback.
	 */
	void openMovie(String moviepath, boolean hardPlay) {

		if (mForceSoftCodec) {
			mScreenMode = ScreenMode.ScreenView;
		} else {
			if (hardPlay) {
				mScreenMode = ScreenMode.VideoView;
				mVideoView.setVideoPath(moviepath);
				mVideoView
						.seekTo((int) (MovieHistory.getHistory(moviepath) * 1000.f));
			}

			else
				mScreenMode = ScreenMode.ScreenView;
		}

		if (ScreenMode.ScreenView == mScreenMode) {
			mScreenView.setVisibility(View.VISIBLE);
			mVideoView.setVisibility(View.INVISIBLE);

			// Fast seek is forced only around openFile of a restart, then reset to the user's
			// preference below.
			if (mFastSeekStart) {
				LibFFmpeg.getInstance().setFastSeekMode(1);
			}
			
			int result = LibFFmpeg.getInstance().openFile(moviepath,
					MovieHistory.getHistory(moviepath));

			if (mFastSeekStart) {
				mFastSeekStart = false;
				LibFFmpeg.getInstance().setFastSeekMode(
						mUtil
								.getPreference()
								.getBoolean(
										mUtil
												.getResourceString(R.string.settingVideoFastSeekMode),
										false) ? 1 : 0);
			}
			
			if (mStartUpPlayRate != 100) {
				this.setExtraControlMode(ExtraControlMode.PlayRate);
				LibFFmpeg.getInstance().setPlayRate(mStartUpPlayRate / 100.f);
			}

			// openFile returning -1 is treated as a failed open: the user is notified and the
			// activity finishes.
			if (result == -1) {
				mUtil.notifyToUser(mUtil
						.getResourceString(R.string.errorOpenMovie));
				Log.i("IMPlayer", "movie open error");
				this.finish();
				return;
			}

			mVideoWidth = LibFFmpeg.getInstance().getVideoWidth();
			mVideoHeight = LibFFmpeg.getInstance().getVideoHeight();

			// Picks the decoder pixel format and the matching surface format: RGBA_8888 in Auto
			// for video smaller than the screen and in Quality, RGB_565 in Auto for larger video
			// and in Speed. Any other preference value leaves both unchanged.
			if (mUtil.getPreference(R.string.settingVideoQuality, "Auto")
					.equals("Auto")) {
				if (mVideoHeight < mScreenHeight
						&& mVideoWidth < mScreenWidth) {
					LibFFmpeg.getInstance().setScaleMode(1);
					LibFFmpeg.getInstance().setPixelFormat(1);
					mScreenView.mPixelFormat = PixelFormat.RGBA_8888;

					mVideoWidth = (int) (mVideoWidth / 1.f);
					mVideoHeight = (int) (mVideoHeight / 1.f);
				} else {
					LibFFmpeg.getInstance().setScaleMode(1);
					LibFFmpeg.getInstance().setPixelFormat(2);
					mScreenView.mPixelFormat = PixelFormat.RGB_565;

					mVideoWidth = mVideoWidth / 1;
					mVideoHeight = mVideoHeight / 1;
				}
			} else if (mUtil.getPreference(R.string.settingVideoQuality,
					"Auto").equals("Speed")) {
				LibFFmpeg.getInstance().setScaleMode(1);
				LibFFmpeg.getInstance().setPixelFormat(2);
				mScreenView.mPixelFormat = PixelFormat.RGB_565;

				mVideoWidth = mVideoWidth / 1;
				mVideoHeight = mVideoHeight / 1;

			} else if (mUtil.getPreference(R.string.settingVideoQuality,
					"Auto").equals("Quality")) {
				LibFFmpeg.getInstance().setScaleMode(1);
				LibFFmpeg.getInstance().setPixelFormat(1);
				mScreenView.mPixelFormat = PixelFormat.RGBA_8888;
			}

			// Video larger than the screen gets a surface reduced by getScaleFactor at the screen
			// ratio and enters full-screen mode. Example 1920x1080 on 800x480: f is 3 and the
			// video is wider than the screen ratio, so the surface is 640 x 640*480/800 = 640x384.
			if (mVideoHeight > mScreenHeight || mVideoWidth > mScreenWidth) {
				float f = getScaleFactor(mVideoWidth, mVideoHeight);

				if ((float) mVideoWidth / mVideoHeight > (float) mScreenWidth
						/ mScreenHeight) {
					mScreenView.getHolder().setFixedSize(
							(int) (mVideoWidth / f),
							(int) (mVideoWidth / f
									* mScreenHeight / mScreenWidth));
				} else {
					mScreenView.getHolder().setFixedSize(
							(int) (mVideoHeight / f
									* ((float) mScreenWidth / mScreenHeight)),
							(int) (mVideoHeight / f));
				}

				LibFFmpeg.getInstance().setOutputSize(mVideoWidth, mVideoHeight);
				mScreenView.mFullScreenMode = true;
			} else {
				LibFFmpeg.getInstance().setOutputSize(mVideoWidth, mVideoHeight);
			}

			try {
				// Releases the render wait that onCreate set on the ScreenView, notifying the flag
				// object that the draw thread waits on.
				Boolean renderWaitFlag = mScreenView.mRenderWaitFlag;
				synchronized (renderWaitFlag) {
					mScreenView.mRenderWaitFlag = false;
					renderWaitFlag.notify();
				}
			} catch (Exception ex) {

			}
		} else {
			mScreenView.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.start();
		}

		// Scaling is skipped when the probe failed; the prepared listener applies it once
		// MediaPlayer knows the size.
		if (!mDelayedMovieInfoGet) {
			ScreenScaleMode scaleMode = ScreenScaleMode.RATIO_FULL;
			String sc = mUtil.getPreference(
					R.string.settingVideoDefaultScaleMode, "RatioFull");

			if (sc.equals("RatioFull")) {
				scaleMode = ScreenScaleMode.RATIO_FULL;
			} else if (sc.equals("Full"))
				scaleMode = ScreenScaleMode.FULL;
			else if (sc.equals("RatioCutFull"))
				scaleMode = ScreenScaleMode.RATIO_CUT_FULL;

			this.scaleScreen(scaleMode);
		}

		TextView t;
		// In software mode the length comes from LibFFmpeg, replacing the probed value; hardware
		// mode shows the probed length. Times are minutes:seconds with no hour field, so 3725 s
		// shows 62:05.
		if (mScreenMode == ScreenMode.ScreenView) {
			mScreenView.mFilePath = mFilePath;

			t = (TextView) this.findViewById(R.id.fileNameTextView);
			t.setText(iMPlayerUtil.getFileName(moviepath));

			t = (TextView) this.findViewById(R.id.movieInfoText);
			t.setText(mFileInfo);

			mFileInfo = LibFFmpeg.getInstance().getMovieInfo(moviepath);

			t = (TextView) this.findViewById(R.id.movieInfoContentTextView);
			t.setText(mFileInfo);

			t = (TextView) this.findViewById(R.id.movieInfoTitleTextView);
			t.setText(String.format("%s - %s", mUtil
					.getResourceString(R.string.movieInfo), mUtil
					.getResourceString(R.string.softCodec)));

			mMediaLength = LibFFmpeg.getInstance().getMediaTotalLength();

			int totalLength = (int) mMediaLength;
			String time = String.format("%02d:%02d", totalLength / 60,
					totalLength % 60);
			TextView t1 = (TextView) this.findViewById(R.id.endPlayPosText);
			t1.setText(time);
		} else {
			TextView view = (TextView) this.findViewById(R.id.fileNameTextView);
			view.setText(iMPlayerUtil.getFileName(moviepath));

			view = (TextView) this.findViewById(R.id.movieInfoText);
			mFileInfo = LibFFmpeg.getInstance().getMovieInfo(moviepath);

			t = (TextView) this.findViewById(R.id.movieInfoContentTextView);
			t.setText(mFileInfo);

			t = (TextView) this.findViewById(R.id.movieInfoTitleTextView);
			t.setText(String.format("%s - %s", mUtil
					.getResourceString(R.string.movieInfo), mUtil
					.getResourceString(R.string.hardCodec)));

			int totalLength = (int) mMediaLength;
			String time = String.format("%02d:%02d", totalLength / 60,
					totalLength % 60);
			TextView t1 = (TextView) this.findViewById(R.id.endPlayPosText);
			t1.setText(time);
		}

		SeekBar seekBar = (SeekBar) this.findViewById(R.id.playPosSeekBar);
		seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

		statusLayoutUpdate();
		showStatusLayout();

		// Subtitles start only after the renderer is open, and seekSubtitle aligns the cue index
		// with the resumed position.
		if (mSubtitleLoaded) {
			this.showSubtitle();
			this.seekSubtitle(MovieHistory.getHistory(mFilePath));
		}
	}

	/**
	 * Resets the index to 0 and starts the poller after 300 ms on a new Handler; with no list
	 * nothing is scheduled.
	 */
	void showSubtitle() {
		if (mSubtitleList != null) {
			mSubtitleIndex = 0;

			mSubtitleUpdateHandler = new Handler();
			mSubtitleUpdateHandler.postDelayed(mSubtitleUpdateRunnable,
					SUBTITLE_UPDATE_INTERVAL);
		}
	}

	/**
	 * Advances the visible cue to the one whose lead-adjusted start has passed. A cue counts as
	 * started when start - 0.5 - sync < media time, so with sync 0 a cue at 10.0 s shows from 9.5
	 * s. It keeps rescheduling itself every 300 ms even when the list is empty or playback has
	 * finished; only onPause removes it.
	 */
	Runnable mSubtitleUpdateRunnable = new Runnable() {

		@Override
		public void run() {

			float mediaTime;

			if (ScreenMode.ScreenView == mScreenMode)
				mediaTime = LibFFmpeg.getInstance().getMediaTime();
			else
				mediaTime = mVideoView.getCurrentPosition() / 1000.f;

			if (mSubtitleList.length == 0 || mFinished) {
				mSubtitleUpdateHandler.removeCallbacks(this);
				mSubtitleUpdateHandler.postDelayed(this, SUBTITLE_UPDATE_INTERVAL);
				return;
			}

			synchronized (mSubtitleIndex) {
				// At index -1 only the first cue is tested.
				if (mSubtitleIndex == -1) {
					if (mSubtitleList.length != 0) {
						SubtitleElement ele = mSubtitleList[0];

						if (ele.mStartTime - 0.5 - mSubtitleSyncTime < mediaTime) {
							Log
									.i("IMPlayer", String.format(
											"Subtitle Update-> %d/%d",
											mSubtitleList.length - 1,
											mSubtitleList.length));
							mSubtitleIndex = 0;

							mSubtitleTextView.setText(ele.mText);
							mLastShowSubtitleDisplayTime = ele.mStartTime;
						}
					}
				} else if (mSubtitleIndex == mSubtitleList.length - 2) {
					SubtitleElement ele = mSubtitleList[mSubtitleList.length - 1];

					if (ele.mStartTime - 0.5 - mSubtitleSyncTime < mediaTime) {
						Log.i("IMPlayer", String.format(
								"Subtitle Update-> %d/%d",
								mSubtitleList.length - 1,
								mSubtitleList.length));

						mSubtitleIndex = mSubtitleList.length - 1;

						mSubtitleTextView.setText(ele.mText);
						mLastShowSubtitleDisplayTime = ele.mStartTime;
					}
				} else {

					// Scans forward from the current cue for one that has started while its
					// successor has not, so only forward movement is found and a backward jump
					// relies on seekSubtitle lowering the index first. Text is set only when the
					// found index differs, so the same cue is not re-applied each tick.
					for (int i = mSubtitleIndex; i < mSubtitleList.length - 1; i++) {
						SubtitleElement ele = mSubtitleList[i];
						SubtitleElement nextele = mSubtitleList[i + 1];

						if (ele.mStartTime - 0.5 - mSubtitleSyncTime < mediaTime
								&& !(nextele.mStartTime - 0.5
										- mSubtitleSyncTime < mediaTime)) {

							if (i != mSubtitleIndex) {
								Log.i("IMPlayer", String.format(
										"Subtitle Update-> %d/%d", i,
										mSubtitleList.length));
								mSubtitleIndex = i;

								mSubtitleTextView.setText(ele.mText);
								mLastShowSubtitleDisplayTime = ele.mStartTime;
							}

							break;
						}
					}
				}

				// clear a subtitle that has been shown too long
				if (mLastShowSubtitleDisplayTime != 0) {
					// Example: a cue starting at 12 s is cleared once media time passes 17 s, even
					// if no next cue has started.
					if (mLastShowSubtitleDisplayTime + MAX_SUBTITLE_TIME < mediaTime) {
						mLastShowSubtitleDisplayTime = 0;
						mSubtitleTextView.setText("");
					}
				}
			}

			// Removing before posting keeps at most one pending run of this runnable.
			mSubtitleUpdateHandler.removeCallbacks(this);
			mSubtitleUpdateHandler.postDelayed(this, SUBTITLE_UPDATE_INTERVAL);
		}
	};

	/**
	 * Fires five seconds after the last showStatusLayout: hides the overlay, stops the 500 ms
	 * refresher and hides the movie info panel if it was open.
	 */
	Runnable mStatusLayoutHideHandlerRunnable = new Runnable() {
		public void run() {
			View v = VideoActivity.this.findViewById(R.id.videoStatusLayout);
			v.setVisibility(View.INVISIBLE);
			VideoActivity.this.findViewById(R.id.extraControlLayout)
					.setVisibility(View.INVISIBLE);
			VideoActivity.this.findViewById(R.id.extraControlInfoText)
					.setVisibility(View.INVISIBLE);

			mShowStatusLayout = false;

			mStatusLayoutHideHandler.removeCallbacks(mStatusLayoutHideHandlerRunnable);
			mStatusLayoutUpdateHandler.removeCallbacks(mStatusLayoutUpdateHandlerRunnable);

			if (mIsShowMovieInfo)
				VideoActivity.this.findViewById(R.id.movieInfoLayout)
						.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Refreshes the overlay every 500 ms and stops rescheduling once mShowStatusLayout is false.
	 */
	Runnable mStatusLayoutUpdateHandlerRunnable = new Runnable() {
		public void run() {
			statusLayoutUpdate();
			if (mShowStatusLayout) {
				mStatusLayoutUpdateHandler.removeCallbacks(this);
				mStatusLayoutUpdateHandler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Writes the position as mm:ss, the wall clock, the battery percentage and the seek bar
	 * position in thousandths of the length. Example: 90 s into a 3600 s file sets progress 25.
	 */
	void statusLayoutUpdate() {

		TextView t;
		String time;
		int now = (int) getMediaTime();

		time = String.format("%02d:%02d", now / 60, now % 60);
		t = (TextView) this.findViewById(R.id.nowPlayPosText);
		t.setText(time);

		t = (TextView) this.findViewById(R.id.watchTextView);

		time = mTimeFormat.format(new Date());
		t.setText(time);

		t = (TextView) this.findViewById(R.id.batteryTextView);
		time = String.format("%d%%", mBatteryPercent);
		t.setText(time);

		SeekBar bar = (SeekBar) this.findViewById(R.id.playPosSeekBar);

		if (mMediaLength != 0)
			bar.setProgress((int) ((now / mMediaLength) * 1000.f));
	}

	/**
	 * Shows the overlay and restarts both timers, so each call pushes the auto-hide five seconds
	 * later; the control handlers call this to keep the overlay up while in use.
	 */
	void showStatusLayout() {
		mShowStatusLayout = true;

		View v = this.findViewById(R.id.videoStatusLayout);

		v.setVisibility(View.VISIBLE);

		statusLayoutUpdate();

		mStatusLayoutHideHandler.removeCallbacks(mStatusLayoutHideHandlerRunnable);
		mStatusLayoutHideHandler.postDelayed(mStatusLayoutHideHandlerRunnable,
				STATUS_LAYOUT_SHOW_TIME);

		mStatusLayoutUpdateHandler.removeCallbacks(mStatusLayoutUpdateHandlerRunnable);
		mStatusLayoutUpdateHandler.postDelayed(mStatusLayoutUpdateHandlerRunnable, 500);

		this.findViewById(R.id.extraControlLayout).setVisibility(View.VISIBLE);

		if (mIsShowMovieInfo)
			this.findViewById(R.id.movieInfoLayout).setVisibility(View.VISIBLE);
		else
			this.findViewById(R.id.movieInfoLayout).setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the overlay at once and cancels both timers; it is triggered by touch or the menu key
	 * rather than by the timer.
	 */
	void hideStatusLayout() {
		mShowStatusLayout = false;

		View v = this.findViewById(R.id.videoStatusLayout);

		v.setVisibility(View.INVISIBLE);

		this.findViewById(R.id.extraControlLayout).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.extraControlInfoText).setVisibility(
				View.INVISIBLE);

		mStatusLayoutHideHandler.removeCallbacks(mStatusLayoutHideHandlerRunnable);
		mStatusLayoutUpdateHandler.removeCallbacks(mStatusLayoutUpdateHandlerRunnable);

		if (mIsShowMovieInfo)
			this.findViewById(R.id.movieInfoLayout)
					.setVisibility(View.INVISIBLE);
	}

	/**
	 * Play and pause swap which of the two buttons is visible, and route to LibFFmpeg or the
	 * VideoView by mode.
	 */
	View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((ImageButton) findViewById(R.id.playButton)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.pauseButton)).setVisibility(View.VISIBLE);

			if (mScreenMode == ScreenMode.ScreenView) {
				LibFFmpeg.getInstance().resumeMedia();
			} else {
				mVideoView.start();
			}
		}

	};

	View.OnClickListener mPauseButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((ImageButton) findViewById(R.id.pauseButton)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.playButton)).setVisibility(View.VISIBLE);

			if (mScreenMode == ScreenMode.ScreenView) {
				LibFFmpeg.getInstance().pauseMedia();
			} else {
				mVideoView.pause();
			}
		}

	};

	/**
	 * The flag is set before the default back handling, which finishes the activity and so leads
	 * to onPause.
	 */
	@Override
	public void onBackPressed() {
		mBackKeyPressed = true;
		super.onBackPressed();
	}

	/**
	 * Jumps back mSeekInterVal seconds, clamped at 0; the left arrow key also invokes it with a
	 * null view.
	 */
	View.OnClickListener mPrevButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			float time;

			if (mScreenMode == ScreenMode.ScreenView)
				time = LibFFmpeg.getInstance().getMediaTime();
			else
				time = mVideoView.getCurrentPosition() / 1000.f;

			time -= mSeekInterVal;

			if (time < 0)
				time = 0;

			seekMedia(time);
			showStatusLayout();
		}

	};

	/**
	 * Jumps forward; a target past the end becomes length - 1. Example: at 90 s of 100 s with a 15
	 * s interval, 105 becomes 99.
	 */
	View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			float time;

			if (mScreenMode == ScreenMode.ScreenView)
				time = LibFFmpeg.getInstance().getMediaTime();
			else
				time = mVideoView.getCurrentPosition() / 1000.f;

			time += mSeekInterVal;

			if (time > mMediaLength)
				time = mMediaLength - 1;

			seekMedia(time);
			showStatusLayout();
		}

	};

	/**
	 * The bar works in thousandths of mMediaLength: releasing at 250 in a 3600 s file seeks to 900
	 * s. Seeking happens only on release, not while dragging.
	 */
	SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			showStatusLayout();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int pos = seekBar.getProgress();
			float time = (pos / 1000.f) * mMediaLength;

			seekMedia(time);
			showStatusLayout();
		}

	};

	/**
	 * Cycles RATIO_FULL to FULL to RATIO_CUT_FULL and back to RATIO_FULL.
	 */
	View.OnClickListener mScaleModeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mScreenScaleMode == ScreenScaleMode.RATIO_FULL) {
				scaleScreen(ScreenScaleMode.FULL);
			} else if (mScreenScaleMode == ScreenScaleMode.FULL) {
				scaleScreen(ScreenScaleMode.RATIO_CUT_FULL);
			} else if (mScreenScaleMode == ScreenScaleMode.RATIO_CUT_FULL) {
				scaleScreen(ScreenScaleMode.RATIO_FULL);
			}
		}

	};

	View.OnClickListener mMovieInfoButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mIsShowMovieInfo) {
				findViewById(R.id.movieInfoLayout).setVisibility(View.INVISIBLE);
				mIsShowMovieInfo = false;
			} else {
				findViewById(R.id.movieInfoLayout).setVisibility(View.VISIBLE);
				mIsShowMovieInfo = true;
			}

			showStatusLayout();
		}

	};

	/**
	 * Raises the current extra control: brightness by 0.1 up to 1, play rate by 10 up to 150
	 * percent, or subtitle lead by 0.1 s. A play-rate press in hardware mode instead restarts the
	 * activity in software mode at 110 percent.
	 */
	View.OnClickListener mPlusButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "";

			if (mExtraControlMode == ExtraControlMode.Brightness) {
				// The system brightness mode is switched to manual; onPause writes back the mode
				// saved in onCreate.
				android.provider.Settings.System
						.putInt(
								VideoActivity.this.getContentResolver(),
								android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
								android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

				mScreenBright += 0.1f;

				if (mScreenBright > 1.f)
					mScreenBright = 1.f;

				// A negative start value, such as the window's no-override value, jumps straight
				// to full brightness.
				if (mScreenBright < 0.f)
					mScreenBright = 1.f;

				SetScreenBrightness(mScreenBright);

				// Truncating accumulated 0.1 steps can land just below a multiple of ten, such as
				// 69, so a ones digit of 9 is bumped up to show 70%.
				int t = (int) (mScreenBright * 100.f);

				if (t % 10 == 9)
					++t;

				str = String.format("%d%%", t);
			} else if (mExtraControlMode == ExtraControlMode.PlayRate) {
				// The rate can only be changed on the LibFFmpeg path.
				if (mScreenMode == ScreenMode.ScreenView) {
					mPlayRate += 10;

					if (mPlayRate > 150)
						mPlayRate = 150;

					LibFFmpeg.getInstance().setPlayRate(
							mPlayRate / 100.f);
					str = String.format("%d%%", mPlayRate);
				} else {
					// play rate needs the software decoder: restart in soft mode
					mUtil.notifyToUserLong(mUtil
							.getResourceString(R.string.errorNotSoftMode));
					// The position is saved first so the restarted openMovie resumes from it; the
					// intent extras then make onCreate force soft decoding, fast seek and a 110%
					// start rate, and onCreate runs again on this same instance.
					MovieHistory.saveHistory(mFilePath, getMediaTime());
					mVideoView.stopPlayback();
					mVideoView.setVisibility(View.INVISIBLE);
					onStop();
					VideoActivity.this.getIntent().putExtra("SoftCodec", true);
					VideoActivity.this.getIntent().putExtra("FastSeekStart",
							true);
					VideoActivity.this.getIntent().putExtra("PlayRate", 110);
					onCreate(new Bundle());
				}
			} else if (mExtraControlMode == ExtraControlMode.SubtitleSync) {
				mSubtitleSyncTime += 0.1f;

				// Values strictly inside ±0.1 become exactly 0, so float drift after stepping back
				// to zero prints 0.0s.
				if (mSubtitleSyncTime < 0.1f && mSubtitleSyncTime > -0.1f)
					mSubtitleSyncTime = 0;

				str = String.format("%.1fs", mSubtitleSyncTime);
			}

			((TextView) findViewById(R.id.extraControlInfoText)).setText(str);
			((TextView) findViewById(R.id.extraControlInfoText))
					.setVisibility(View.VISIBLE);
			showStatusLayout();
		}

	};

	/**
	 * Mirror of the plus button: brightness down to a floor of 0.1, play rate down to 50 percent,
	 * subtitle lead down by 0.1 s, and a play-rate press in hardware mode restarts in software
	 * mode at 90 percent.
	 */
	View.OnClickListener mMinusButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "";
			if (mExtraControlMode == ExtraControlMode.Brightness) {
				android.provider.Settings.System
						.putInt(
								VideoActivity.this.getContentResolver(),
								android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
								android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

				mScreenBright -= 0.1f;

				// The 0.1 floor also catches a negative window value.
				if (mScreenBright < 0.1f)
					mScreenBright = 0.1f;

				SetScreenBrightness(mScreenBright);

				int t = (int) (mScreenBright * 100.f);

				if (t % 10 == 9)
					++t;

				str = String.format("%d%%", t);
			} else if (mExtraControlMode == ExtraControlMode.PlayRate) {
				if (mScreenMode == ScreenMode.ScreenView) {
					mPlayRate -= 10;

					if (mPlayRate < 50)
						mPlayRate = 50;

					LibFFmpeg.getInstance().setPlayRate(
							mPlayRate / 100.f);
					str = String.format("%d%%", mPlayRate);
				} else {
					// play rate needs the software decoder: restart in soft mode
					mUtil.notifyToUserLong(mUtil
							.getResourceString(R.string.errorNotSoftMode));
					MovieHistory.saveHistory(mFilePath, getMediaTime());
					mVideoView.stopPlayback();
					mVideoView.setVisibility(View.INVISIBLE);
					onStop();
					VideoActivity.this.getIntent().putExtra("SoftCodec", true);
					VideoActivity.this.getIntent().putExtra("FastSeekStart",
							true);
					VideoActivity.this.getIntent().putExtra("PlayRate", 90);
					onCreate(new Bundle());
				}
			} else if (mExtraControlMode == ExtraControlMode.SubtitleSync) {
				mSubtitleSyncTime -= 0.1f;

				if (mSubtitleSyncTime < 0.1f && mSubtitleSyncTime > -0.1f)
					mSubtitleSyncTime = 0;

				str = String.format("%.1fs", mSubtitleSyncTime);
			}

			((TextView) findViewById(R.id.extraControlInfoText))
					.setText(str);
			((TextView) findViewById(R.id.extraControlInfoText))
					.setVisibility(View.VISIBLE);
			showStatusLayout();
		}

	};

	/**
	 * Cycles Brightness to PlayRate to SubtitleSync and back; the value text is not updated until
	 * plus or minus is pressed.
	 */
	View.OnClickListener mExtraControlButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mExtraControlMode == ExtraControlMode.Brightness) {
				setExtraControlMode(ExtraControlMode.PlayRate);
			} else if (mExtraControlMode == ExtraControlMode.PlayRate) {
				setExtraControlMode(ExtraControlMode.SubtitleSync);

			} else if (mExtraControlMode == ExtraControlMode.SubtitleSync) {
				setExtraControlMode(ExtraControlMode.Brightness);
			}

			showStatusLayout();
		}

	};

	/**
	 * Changes only the mode and its icon; the next plus or minus press acts on the new mode.
	 */
	void setExtraControlMode(ExtraControlMode mode) {
		mExtraControlMode = mode;

		if (mExtraControlMode == ExtraControlMode.Brightness) {
			((ImageView) this.findViewById(R.id.extraControlImageView))
					.setBackgroundResource(R.drawable.sun);
		} else if (mExtraControlMode == ExtraControlMode.PlayRate) {
			((ImageView) this.findViewById(R.id.extraControlImageView))
					.setBackgroundResource(R.drawable.playrate);

		} else if (mExtraControlMode == ExtraControlMode.SubtitleSync) {
			((ImageView) this.findViewById(R.id.extraControlImageView))
					.setBackgroundResource(R.drawable.subtitle);
		}
	}

	/**
	 * End of hardware playback goes straight through onPause, which saves position 0 when within a
	 * second of the length and then finishes the activity.
	 */
	MediaPlayer.OnCompletionListener mHardMediaEndLisntener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			VideoActivity.this.onPause();
		}
	};

	MediaPlayer.OnErrorListener mHardErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(final MediaPlayer mp, final int what, int extra) {
			// fall back to the software decoder unless hardware is forced
			if (!mForceHardCodec && what == 1) {
				mp.stop();
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.INVISIBLE);

				// The reopen is posted with runOnUiThread after the VideoView was stopped and
				// hidden.
				final Runnable r = new Runnable() {

					@Override
					public void run() {
						Log.i("IMPlayer", String.format("video Error %d", what));
						openMovie(mFilePath, false);
					}

				};

				runOnUiThread(r);
			}

			return true;
		}
	};

	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(final MediaPlayer mp) {

			// A width of 0 is checked again after 100 ms. If it is still 0, playback switches to
			// software decoding. Delayed movie info is filled in on the same path once the width
			// is nonzero, also when it is nonzero from the start.
			if (mp.getVideoWidth() == 0 || mDelayedMovieInfoGet) {
				// With HardCodec forced and width 0 nothing is scheduled, so playback stays on
				// MediaPlayer.
				if (!mForceHardCodec || mp.getVideoWidth() != 0) {
					final Runnable r = new Runnable() {
						public void run() {
							if (mp.getVideoWidth() == 0) {
								Log.i("IMPlayer", "video width 0");
								mVideoView.stopPlayback();
								mVideoView.setVisibility(View.INVISIBLE);

								openMovie(mFilePath, false);
							} else {
								if (mDelayedMovieInfoGet) {
									mVideoView.mVideoWidth = mp.getVideoWidth();
									mVideoView.mVideoHeight = mp
											.getVideoHeight();

									// The duration in milliseconds becomes seconds for
									// mMediaLength.
									mMediaLength = mp.getDuration() / 1000.f;

									ScreenScaleMode scaleMode = ScreenScaleMode.RATIO_FULL;
									String sc = mUtil
											.getPreference(
													R.string.settingVideoDefaultScaleMode,
													"RatioFull");

									if (sc.equals("RatioFull")) {
										scaleMode = ScreenScaleMode.RATIO_FULL;
									} else if (sc.equals("Full"))
										scaleMode = ScreenScaleMode.FULL;
									else if (sc.equals("RatioCutFull"))
										scaleMode = ScreenScaleMode.RATIO_CUT_FULL;

									scaleScreen(scaleMode);

									TextView t = (TextView) findViewById(R.id.movieInfoTitleTextView);
									t.setText(String
											.format(
													"%s - %s",
													mUtil
															.getResourceString(R.string.movieInfo),
													mUtil
															.getResourceString(R.string.hardCodec)));

									int totalLength = (int) mMediaLength;
									String time = String.format("%02d:%02d",
											totalLength / 60, totalLength % 60);
									TextView t1 = (TextView) VideoActivity.this
											.findViewById(R.id.endPlayPosText);
									t1.setText(time);
								}
							}
						}
					};

					new Handler().postDelayed(r, 100);
				}
			}
		}
	};

	/**
	 * Menu toggles the overlay only in MENU_BUTTON lock mode; left and right arrows seek only when
	 * the key-ball preference is on. The event always continues to the default handler.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& mScreenLockMode == ScreenLockMode.MENU_BUTTON) {
			if (mShowStatusLayout)
				hideStatusLayout();
			else
				showStatusLayout();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mUseArrowKey) {
			mNextButtonClickListener.onClick(null);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mUseArrowKey) {
			mPrevButtonClickListener.onClick(null);
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Points the index at the cue just before the first whose lead-adjusted start is after time,
	 * and clears the text. Example: starts 10, 20, 30 with sync 0 and time 15 give index 0. If
	 * every cue has started the index is left unchanged; if none has, it becomes -1.
	 */
	void seekSubtitle(float time) {
		if (mSubtitleList != null) {
			synchronized (mSubtitleIndex) {
				for (int i = 0; i < mSubtitleList.length; i++) {
					SubtitleElement ele = mSubtitleList[i];

					if (ele.mStartTime - 0.5 - mSubtitleSyncTime > time) {
						mSubtitleIndex = i - 1;
						break;
					}
				}

				mSubtitleTextView.setText("");
			}
		}
	}

	/**
	 * Subtitles are repositioned before the renderer seeks; time is in seconds and becomes
	 * milliseconds for the VideoView.
	 */
	void seekMedia(float time) {
		seekSubtitle(time);

		if (mScreenMode == ScreenMode.ScreenView) {
			LibFFmpeg.getInstance().seekMedia(time);
		} else {
			mVideoView.seekTo((int) (time * 1000));
		}
	}

	/**
	 * Toggles the overlay on finger up in SCREEN_TOUCH mode; other events only reach the default
	 * handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mScreenLockMode == ScreenLockMode.SCREEN_TOUCH
				&& event.getAction() == MotionEvent.ACTION_UP) {

			if (mShowStatusLayout)
				hideStatusLayout();
			else
				showStatusLayout();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Saves progress and, the first time only, stops playback and finishes the activity. Also
	 * called directly when hardware playback completes.
	 */
	@Override
	protected void onPause() {
		
		Log.i("IMPlayer", "video activity pause");
		// Clearing mCreated makes onResume rerun onCreate.
		mCreated = false;
		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				mScreenBrightMode);

		float time;

		if (ScreenMode.ScreenView == mScreenMode)
			time = LibFFmpeg.getInstance().getMediaTime();
		else
			time = mVideoView.getCurrentPosition() / 1000.f;

		// A time of -1 skips all saving. Within a second of the end, or when the ScreenView
		// reports the media ended, the saved position is 0 so the next play starts over.
		if (time != -1) {
			if ( mMediaLength - time < 1.0 )
				time = 0.f;
			
			if (mScreenView.mIsMediaEnd)
				time = 0.f;
			
			Log.i("IMPlayer", String.format("save history %f %f", time, mMediaLength ));

			// The position goes to MovieHistory, to Setting, and to SharedPreferences along with
			// the mode and a timestamp; MovieHistory.saveHistory() with no arguments runs after
			// the per-file values are set.
			MovieHistory.saveHistory(mFilePath, time);
			MovieHistory.saveTotalTime(mFilePath, mMediaLength);

			Setting.putStringValue("LasyPlayedMoviePath", mFilePath );
			Setting.putFloatValue("LastPlayedMoviePos", time );
			MovieHistory.saveHistory();

			SharedPreferences.Editor e = mUtil.getPreference().edit();
			e.putString("LastPath", mFilePath);
			e.putFloat("LastPos", time);
			e.putString("LastMode", mScreenMode.toString());
			e.putLong("LastDate", new Date().getTime());
			e.commit();
		}

		super.onPause();
		
		// A ScreenView play result of -2 shows the errorMovieTooHigh message.
		if (mScreenView.mVideoPlayResult == -2)
			mUtil.notifyToUser(mUtil.getResourceString(R.string.errorMovieTooHigh));


		// Teardown order: stop the subtitle poller, stop and join the draw thread for up to 150
		// ms, unregister the battery receiver, stop the decoder or player, release the wake lock.
		// mFinished, set partway through, makes later calls skip all of this.
		if (mFinished == false) {
			if (mSubtitleUpdateHandler != null) {
				mSubtitleUpdateHandler.removeCallbacks(mSubtitleUpdateRunnable);
				mSubtitleUpdateHandler = null;
			}

			if (mScreenMode == ScreenMode.ScreenView) {
				mScreenView.mDrawThreadFlag = false;
				if (mScreenView.mDrawThread != null) {
					try {
						mScreenView.mDrawThread.join(150);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

			this.unregisterReceiver(mBatteryReceiver);

			mFinished = true;

			if (mScreenMode == ScreenMode.ScreenView) {
				LibFFmpeg.getInstance().stopMedia();
			} else {
				mVideoView.stopPlayback();
			}

			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}

			Log.i("IMPlayer", "finish!");

			// After the media ends in the ScreenView the iMPlayer activity is started before
			// finishing.
			if (mScreenView.mIsMediaEnd)
				this.startActivity(new Intent(this, iMPlayer.class));

			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("IMPlayer", "VideoActivity Destroy");
		mCreated = false;
		// The phone listener is unregistered here rather than in onPause, so it stays active until
		// destruction.
		if (mPhoneStateListener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
					mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onCreate is rerun when onPause had cleared mCreated; the battery receiver registered
		// below is unregistered by onPause's teardown.
		if (!mCreated)
			this.onCreate(new Bundle());

		Log.i("IMPlayer", "video activity resume");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		VideoActivity.this.registerReceiver(mBatteryReceiver, filter);
	}

	BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) == true) {
				int level = intent.getIntExtra("level", 100);
				int scale = intent.getIntExtra("scale", 100);

				// Example: level 45 of scale 50 gives 90; missing extras default to 100 of 100.
				mBatteryPercent = (int) (((float) level / scale) * 100.f);
			}
		}
	};

	/**
	 * Current position in seconds from whichever renderer is active.
	 */
	float getMediaTime() {
		if (ScreenMode.ScreenView == mScreenMode)
			return LibFFmpeg.getInstance().getMediaTime();
		else
			return mVideoView.getCurrentPosition() / 1000.f;
	}

	/**
	 * Changes only this window's brightness override, from 0 to 1, not the system brightness
	 * value.
	 */
	public void SetScreenBrightness(float value) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.screenBrightness = value;
		this.getWindow().setAttributes(lp);

		Log.i("IMPlayer", String.format("bright %f", value));
	}
}
