/*
 * Robolectric tests of VideoActivity, the player started from the main screen's intent, in both
 * modes. The soft mode draws through ScreenView and LibFFmpeg; the hard mode uses a VideoView,
 * whose shadow lets tests fire prepared and error events. They cover the overlay, status texts,
 * history and resume, mode fallback, scaling, keys and settings, the extra controls, phone calls
 * and subtitle timing. ScreenView's draw thread moves the media clock in real time, so tests sleep
 * to let it play. Timers on the UI thread only run when the main looper is idled or advanced with
 * idleFor.
 */
package net.zaltatia.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import net.zaltatia.implayer.VideoActivity.ScreenMode;
import net.zaltatia.implayer.VideoActivity.ScreenScaleMode;
import net.zaltatia.libsubtitle.SubtitleElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class VideoActivityTest extends PhoneTestBase {

	/**
	 * The movie copied by the latest open call; history checks use its path as the key.
	 */
	File movie;

	/** Starts the main screen over one movie and plays it as the main screen would. */
	VideoActivity open(String codecExtra) throws Exception {
		// Copies the movie, starts the main screen, and plays it with a Path extra and an optional
		// codec flag.
		movie = copy("movie.mp4", "a.mp4");
		iMPlayer main = startMain();
		Intent i = new Intent(main, VideoActivity.class).putExtra("Path", movie.getPath());
		if (codecExtra != null)
			i.putExtra(codecExtra, true);
		return play(i);
	}

	static String text(VideoActivity v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Idles after the click so that work the handler posts has run before the test checks it.
	 */
	static void click(VideoActivity v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	/**
	 * The current media time in seconds, as LibFFmpeg reports it.
	 */
	static float time() {
		return LibFFmpeg.getInstance().getMediaTime();
	}

	@Test
	public void softPlaybackShowsTheOverlayAndReturnsToTheListAtTheEnd() throws Exception {
		VideoActivity v = open("SoftCodec");
		assertEquals(View.VISIBLE, v.mScreenView.getVisibility());
		assertEquals("a.mp4", text(v, R.id.fileNameTextView));
		// The end text shows the movie's length; the history check below also records 10 s.
		assertEquals("00:10", text(v, R.id.endPlayPosText));
		assertEquals("Movie info - Soft codec", text(v, R.id.movieInfoTitleTextView));
		assertTrue(text(v, R.id.movieInfoContentTextView).contains("Video: mpeg4 160x120"));

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50);
		// A level of 45 on a scale of 50 should be shown as 90%.
		v.sendBroadcast(battery);
		float t = time();
		// Real time passes so the draw thread can advance the clock, which proves playback is
		// running.
		Thread.sleep(300);
		assertTrue(time() > t);
		// Advancing the main looper by 500 ms lets the status timer refresh the battery and clock
		// texts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("90%", text(v, R.id.batteryTextView));
		assertTrue(text(v, R.id.watchTextView).matches("(AM|PM) \\d\\d:\\d\\d"));

		// The end saves position 0 and goes back to the list.
		v.seekMedia(9.5f);
		waitUntil(() -> v.isFinishing());
		assertTrue(v.mScreenView.mIsMediaEnd);
		assertEquals(0f, MovieHistory.getHistory(movie.getPath()), 0);
		assertEquals(10f, MovieHistory.getTotalTime(movie.getPath()), 0.01);
		assertEquals(iMPlayer.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFileThatCannotBeOpenedSaysSoAndCloses() throws Exception {
		// Subtitle text saved under a movie name cannot be opened, so the player shows the
		// errorOpenMovie toast and finishes.
		File bad = copy("movie.srt", "bad.mp4");
		iMPlayer main = startMain();
		VideoActivity v = play(new Intent(main, VideoActivity.class).putExtra("Path", bad.getPath()).putExtra("SoftCodec", true));
		assertTrue(v.isFinishing());
		assertEquals(v.getString(R.string.errorOpenMovie), ShadowToast.getTextOfLatestToast());

		// With a subtitle beside it the file is opened after the subtitle is read; leaving still works.
		copy("movie.srt", "bad.srt");
		VideoActivity w = play(v.getIntent());
		assertTrue(w.isFinishing());
		// Leaving this already finishing player must not fail.
		w.onPause();

		// Started without a file, it goes back to the list.
		VideoActivity none = Robolectric.buildActivity(VideoActivity.class).create().get();
		assertTrue(none.isFinishing());
		assertEquals(iMPlayer.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingSavesThePositionAndPlaybackResumesThere() throws Exception {
		VideoActivity v = open("SoftCodec");
		// The position is saved on leave; the 0.1 s tolerance allows for the clock moving before
		// the pause takes effect.
		v.seekMedia(4f);
		click(v, R.id.pauseButton);
		v.onPause();
		assertTrue(v.isFinishing());
		assertEquals(4f, MovieHistory.getHistory(movie.getPath()), 0.1);
		assertEquals(movie.getPath(), v.mUtil.getPreference().getString("LastPath", ""));
		// This is the mode string the main screen's continue offer turns into the SoftCodec extra.
		assertEquals("ScreenView", v.mUtil.getPreference().getString("LastMode", ""));

		// History is reloaded from its file, so the resume below reads the saved position and not
		// memory.
		MovieHistory.loadHistory();
		VideoActivity again = play(v.getIntent());
		assertTrue(time() >= 4f);
	}

	@Test
	public void hardPlaybackFirstThenSoftOnErrorOrZeroWidth() throws Exception {
		// With no codec extra the hard player is tried first.
		VideoActivity v = open(null);
		ShadowVideoView video = shadowOf(v.mVideoView);
		assertEquals(ScreenMode.VideoView, v.mScreenMode);
		assertEquals(movie.getPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("Movie info - Hard codec", text(v, R.id.movieInfoTitleTextView));

		// An error from the hard player should switch to ScreenView and hide the VideoView.
		video.getOnErrorListener().onError(new MediaPlayer(), 1, 0);
		idle();
		assertEquals(ScreenMode.ScreenView, v.mScreenMode);
		assertEquals(View.INVISIBLE, v.mVideoView.getVisibility());
		v.onPause();

		VideoActivity w = open(null);
		// The default MediaPlayer here reports a video width of 0, which per the test's name also
		// falls back to soft.
		shadowOf(w.mVideoView).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Advancing 100 ms lets the mode switch posted after onPrepared run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ScreenMode.ScreenView, w.mScreenMode);

		// A file that FFmpeg can't read up front takes its length from the hard player.
		File unread = new File(sd.getRoot(), "unread.mp4");
		// An empty file gives FFmpeg nothing to read, so the length must come from the hard
		// player: 10000 ms shows as "00:10".
		unread.createNewFile();
		VideoActivity x = play(new Intent(w, VideoActivity.class).putExtra("Path", unread.getPath()));
		shadowOf(x.mVideoView).getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 160;
			}

			@Override
			public int getDuration() {
				return 10000;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ScreenMode.VideoView, x.mScreenMode);
		assertEquals("00:10", text(x, R.id.endPlayPosText));
	}

	@Test
	public void hardScaleModesCycleThroughTheButton() throws Exception {
		VideoActivity v = open("HardCodec");
		// A fixed 800×480 screen makes the layout sizes below exact.
		VideoActivity.mScreenWidth = 800;
		VideoActivity.mScreenHeight = 480;
		// The same params object is checked after each change, so the code must update it in
		// place.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) v.mVideoView.getLayoutParams();

		click(v, R.id.screenSizeButton);
		assertEquals(ScreenScaleMode.FULL, v.mScreenScaleMode);
		assertEquals(800, lp.width);
		assertEquals(480, lp.height);

		// RATIO_CUT_FULL is played as RATIO_FULL: 160x120 (4:3) fills the height, centred.
		click(v, R.id.screenSizeButton);
		assertEquals(ScreenScaleMode.RATIO_FULL, v.mScreenScaleMode);
		// 160×120 is 4:3. At 480 high it is 640 wide, and centred at x = (800 - 640) / 2 = 80.
		assertEquals(640, lp.width);
		assertEquals(80, lp.x);

		// On a screen narrower than the video's ratio it fills the width, centred.
		VideoActivity.mScreenWidth = 400;
		// 400/480 is narrower than 4:3, so it fills the width: height 400 × 120 / 160 = 300,
		// centred at y = (480 - 300) / 2 = 90.
		v.mVideoView.ScaleScreen(ScreenScaleMode.RATIO_FULL);
		assertEquals(300, lp.height);
		assertEquals(90, lp.y);
		// The VideoView's own measuring must report the same 300, not the video's native size.
		v.mVideoView.measure(0, 0);
		assertEquals(300, v.mVideoView.getMeasuredHeight());
	}

	/** Keeps the size that the code asks of ScreenView's surface, which Robolectric's holder drops. */
	@Implements(ScreenView.class)
	public static class SizedSurfaceView extends ShadowSurfaceView {
		/**
		 * The sizes last passed to setFixedSize, kept static so the test can read them without the
		 * shadow instance.
		 */
		static int sWidth;
		static int sHeight;
		/**
		 * Records the requested fixed size.
		 */
		final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
			@Override
			public void setFixedSize(int width, int height) {
				sWidth = width;
				sHeight = height;
			}
		};

		/**
		 * Every getHolder call on ScreenView returns this one holder, so the sizes the code sets
		 * are kept.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return mHolder;
		}
	}

	@Test
	@Config(qualifiers = "w120dp-h100dp", shadows = SizedSurfaceView.class)
	public void aVideoWiderThanTheScreenGetsASurfaceOfTheScreensRatio() throws Exception {
		open("SoftCodec");
		// The first check confirms the qualifiers gave a screen narrower than the video and with a
		// smaller ratio than 4:3.
		assertTrue(160 > VideoActivity.mScreenWidth && 160f / 120 > (float) VideoActivity.mScreenWidth / VideoActivity.mScreenHeight);
		// The surface's requested size must have the screen's ratio, within 0.05.
		assertEquals((float) VideoActivity.mScreenWidth / VideoActivity.mScreenHeight,
				(float) SizedSurfaceView.sWidth / SizedSurfaceView.sHeight, 0.05);
	}

	@Test
	public void controlsPauseSeekAndToggleTheOverlay() throws Exception {
		VideoActivity v = open("SoftCodec");
		click(v, R.id.pauseButton);
		assertEquals(View.VISIBLE, v.findViewById(R.id.playButton).getVisibility());
		float t = time();
		Thread.sleep(100);
		// While paused the clock must not move, even by a fraction.
		assertEquals(t, time(), 0);

		click(v, R.id.nextButton);
		// On this 10 s movie, next lands at 9 s and previous at 0 s.
		assertEquals(9f, time(), 0.01);
		click(v, R.id.prevButton);
		assertEquals(0f, time(), 0.01);
		SeekBar bar = (SeekBar) v.findViewById(R.id.playPosSeekBar);
		// Progress 250 stands for 2.5 s, so the bar counts hundredths of a second; the seek
		// happens when tracking stops.
		bar.setProgress(250);
		v.mSeekBarChangeListener.onStopTrackingTouch(bar);
		assertEquals(2.5f, time(), 0.01);

		// FULL stretches the frame to the screen's ratio at the video's height.
		click(v, R.id.screenSizeButton);
		assertEquals(ScreenScaleMode.FULL, v.mScreenScaleMode);
		// FULL stretches the 120-pixel video height to the screen's ratio. For example, 800×480
		// gives 120 × 800 / 480 = 200.
		assertEquals((int) (120f * VideoActivity.mScreenWidth / VideoActivity.mScreenHeight), v.mScreenView.mDrawWidth);
		// The draw loop clears mScreenModeChanged after its handshake with scaleScreen, so this
		// waits until drawing has picked up the new size.
		waitUntil(() -> !v.mScreenView.mScreenModeChanged);

		click(v, R.id.infoButton);
		assertEquals(View.VISIBLE, v.findViewById(R.id.movieInfoLayout).getVisibility());
		// A tap hides both the status overlay and the info panel.
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.videoStatusLayout).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.movieInfoLayout).getVisibility());

		click(v, R.id.playButton);
		Thread.sleep(100);
		// After play is pressed, the clock moves on from 2.5 s within 100 ms.
		assertTrue(time() > 2.5f);
	}

	@Test
	public void menuHoldModeAndArrowKeysFollowTheSettings() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// With "MenuButton" hold mode a tap no longer hides the overlay; the menu key does. The
		// track ball lets arrow keys seek by the 5 s interval set here.
		android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(c.getString(R.string.settingEtcHoldMode), "MenuButton")
				.putString(c.getString(R.string.settingEtcSeekInterval), "5")
				.putBoolean(c.getString(R.string.settingEtcUseKeyBall), true).commit();
		VideoActivity v = open("SoftCodec");
		click(v, R.id.pauseButton);

		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, v.findViewById(R.id.videoStatusLayout).getVisibility());
		v.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.videoStatusLayout).getVisibility());

		float t = time();
		v.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Right arrow adds exactly the 5 s interval.
		assertEquals(t + 5, time(), 0.01);
	}

	@Test
	public void extraControlsSetBrightnessRateAndSubtitleSync() throws Exception {
		VideoActivity v = open("SoftCodec");
		click(v, R.id.extraControlPlusImageButton);
		click(v, R.id.extraControlMinusImageButton);
		assertEquals("90%", text(v, R.id.extraControlInfoText));
		// The window brightness follows the 90% shown.
		assertEquals(0.9f, v.getWindow().getAttributes().screenBrightness, 0.001);

		// Each press of this button moves to the next control: brightness, then play rate, then
		// subtitle sync.
		click(v, R.id.extraControlImageButton);
		click(v, R.id.extraControlPlusImageButton);
		assertEquals("110%", text(v, R.id.extraControlInfoText));
		// The 110% rate reaches LibFFmpeg as 1.1, recorded in ShadowLibFFmpeg.sRate.
		assertEquals(1.1f, ShadowLibFFmpeg.sRate, 0.001);

		click(v, R.id.extraControlImageButton);
		click(v, R.id.extraControlMinusImageButton);
		assertEquals("-0.1s", text(v, R.id.extraControlInfoText));
		// One minus step moves the subtitles 0.1 s earlier.
		assertEquals(-0.1f, v.mSubtitleSyncTime, 0.001);
	}

	@Test
	public void playRateInHardModeRestartsInSoftModeAt110() throws Exception {
		VideoActivity v = open(null);
		click(v, R.id.extraControlImageButton);
		click(v, R.id.extraControlPlusImageButton);
		// Changing the rate in hard mode restarts playback in soft mode, so this waits for the
		// clock to run.
		waitUntil(() -> time() > 0);
		assertEquals(ScreenMode.ScreenView, v.mScreenMode);
		assertEquals(110, v.mPlayRate);
		// A toast tells the user that only soft mode can change the rate.
		assertEquals(v.getString(R.string.errorNotSoftMode), ShadowToast.getTextOfLatestToast());
		assertEquals(1.1f, ShadowLibFFmpeg.sRate, 0.001);
	}

	@Test
	public void aPhoneCallPausesPlayback() throws Exception {
		VideoActivity v = open("SoftCodec");
		TelephonyManager tm = (TelephonyManager) v.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call works like the pause button: the play button appears and the clock stops.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.playButton).getVisibility());
		float t = time();
		Thread.sleep(100);
		assertEquals(t, time(), 0);

		// Once the player is gone, so is its listener.
		v.onPause();
		v.onDestroy();
		// The listener is registered again with LISTEN_NONE on destroy, so the telephony shadow's
		// last call shows no events.
		assertEquals(v.mPhoneStateListener, shadowOf(tm).getListener());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}

	/** Seeks just before the threshold, plays across it and lets the subtitle poller tick. */
	static String playAcross(VideoActivity v, float threshold) throws Exception {
		// Starts 0.1 s before the threshold and plays 200 ms of real time to cross it. Pause then
		// freezes the clock, and 300 ms of looper time lets the subtitle poller update the text.
		v.seekMedia(threshold - 0.1f);
		click(v, R.id.playButton);
		Thread.sleep(200);
		click(v, R.id.pauseButton);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return text(v, R.id.subtitleTextView);
	}

	@Test
	public void subtitlesBesideTheMovieAreShownInTime() throws Exception {
		copy("movie.srt", "a.srt");
		VideoActivity v = open("SoftCodec");
		click(v, R.id.pauseButton);
		// movie.srt gives three lines; a line with two text rows is shown joined by a newline.
		assertEquals(3, v.mSubtitleList.length);
		assertEquals("Hello", playAcross(v, 1.0f));
		assertEquals("Second line\ntwo", playAcross(v, 3.5f));
		v.onPause();

		// A .smi beside the movie comes first.
		copy("movie.smi", "a.smi");
		VideoActivity w = play(v.getIntent());
		click(w, R.id.pauseButton);
		assertEquals("Second\nline", playAcross(w, 3.5f));
	}

	/**
	 * A subtitle with only a start time and text; its end time stays 0.
	 */
	static SubtitleElement line(float start, String text) {
		SubtitleElement e = new SubtitleElement();
		e.mStartTime = start;
		e.mText = text;
		return e;
	}

	/** Moves the media clock as playback would, and lets the poller tick. */
	static String tickAt(VideoActivity v, float time) {
		LibFFmpeg.getInstance().seekMedia(time);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return text(v, R.id.subtitleTextView);
	}

	@Test
	public void subtitlePollerFollowsSyncClearsOldLinesAndSeekRealignsIt() throws Exception {
		VideoActivity v = open("SoftCodec");
		click(v, R.id.pauseButton);
		v.mSubtitleList = new SubtitleElement[] { line(5, "a"), line(10, "b"), line(20, "c") };
		// seekSubtitle sets mSubtitleIndex: 12 s and 30 s both give index 1, and 1 s, before the
		// first line, gives -1.
		v.seekSubtitle(12);
		assertEquals(1, (int) v.mSubtitleIndex);
		v.seekSubtitle(30);
		assertEquals(1, (int) v.mSubtitleIndex);
		v.seekSubtitle(1);
		assertEquals(-1, (int) v.mSubtitleIndex);

		// With a sync of 0.3 s a line starting at 2 s is due after 1.2 s.
		v.mSubtitleList = new SubtitleElement[] { line(2, "a"), line(3, "b"), line(9, "c") };
		v.mSubtitleSyncTime = 0.3f;
		// showSubtitle is called again after the list is swapped.
		v.showSubtitle();
		// The activity's own seek realigns the subtitle index to 1.1 s before the ticks.
		v.seekMedia(1.1f);
		assertEquals("", tickAt(v, 1.1f));
		assertEquals("a", tickAt(v, 1.3f));
		assertEquals("b", tickAt(v, 7.5f));
		// By 8.1 s the "b" line is cleared, before "c" appears at 8.3 s.
		assertEquals("", tickAt(v, 8.1f));
		assertEquals("c", tickAt(v, 8.3f));
	}
}
