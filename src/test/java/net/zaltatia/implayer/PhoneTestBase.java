package net.zaltatia.implayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A temporary folder as the SD card, and the steps a user takes on the phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {

	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageDirectory(sd.getRoot().toPath());
	}

	/** Copies a test resource (movie.mp4, movie.srt, movie.smi) to a path on the SD card. */
	File copy(String resource, String path) throws Exception {
		File f = new File(sd.getRoot(), path);
		f.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/** The main screen last started. */
	ActivityController<iMPlayer> main;

	iMPlayer startMain() throws Exception {
		main = Robolectric.buildActivity(iMPlayer.class).setup();
		Launcher.waitForDialogs();
		return main.get();
	}

	/** The list rows on this SD card (the scan also covers /mnt and /sdcard). */
	List<String> rows(iMPlayer a) {
		String[] lines = Launcher.screen(a).split("\n");
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < lines.length; i++) {
			if (a.mBrowserType == iMPlayer.BrowserType.File
					|| a.mMovieList.mMovieList.get(i - 1).mFilePath.startsWith(sd.getRoot().getPath()))
				rows.add(lines[i]);
		}
		return rows;
	}

	/** Opens the options menu and picks the item titled with the string. */
	static void menu(Activity a, int title) {
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(a.getString(title)))
				a.onOptionsItemSelected(item);
		}
		idle();
	}

	/** Presses a button of the latest alert dialog. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** The latest alert dialog, if it is not a progress dialog. */
	static AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d instanceof ProgressDialog ? null : d;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the UI thread while other threads work, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** How many files this process holds open. */
	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	List<VideoActivity> played = new ArrayList<VideoActivity>();

	/** Ends the playback a test left open, and waits for its draw thread to stop with the test. */
	@After
	public void endPlayback() throws InterruptedException {
		for (VideoActivity v : played) {
			if (!v.mFinished)
				v.onPause();
			v.mScreenView.mDrawThread.join(2000);
		}
	}

	/** Starts VideoActivity with the intent that the main screen started, and waits for playback. */
	VideoActivity play(Intent intent) throws Exception {
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		Launcher.waitForDialogs();
		final VideoActivity v = c.get();
		played.add(v);
		if (v.mScreenMode == VideoActivity.ScreenMode.ScreenView && !v.isFinishing())
			waitUntil(() -> LibFFmpeg.getInstance().getMediaTime() > 0);
		return v;
	}
}
