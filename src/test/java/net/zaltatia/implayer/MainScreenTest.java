/*
 * Robolectric tests of the main screen, driven through PhoneTestBase's helpers: resources are
 * copied onto a temporary SD card, the activity is started, and its list rows, menus and dialogs
 * are read and pressed like a user would. They cover the movie list scan and its "movielist" cache
 * file, the folder browser and the folder it remembers, the context menu, program info, the
 * settings screen, and the offer in default shared preferences to continue the last movie. They
 * also cover rescans on media broadcasts and MovieHistory's positions. Because scans run off the
 * UI thread, tests call Launcher.waitForDialogs before reading rows.
 */
package net.zaltatia.implayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends PhoneTestBase {

	@Test
	public void movieListScansStorageSortedByNameAndCachesIt() throws Exception {
		// The expected list has three rows, so the text file, the file with no extension and the
		// second b.mp4 copy are all left out. The upper-case extension and the file two folders
		// deep still count.
		copy("movie.mp4", "b.mp4");
		copy("movie.mp4", "Movies/a.AVI");
		copy("movie.srt", "Movies/a.srt");
		copy("movie.mp4", "Movies/deep/c.mkv");
		copy("movie.srt", "notes.txt");
		copy("movie.mp4", "other/b.mp4");
		copy("movie.mp4", "noext");
		iMPlayer a = startMain();

		assertEquals("Movie list", a.getTitle());
		// Rows are sorted by file name alone, whatever their folder, and are joined by two spaces.
		// Only a.AVI has a .srt beside it, so only it carries the [Subtitle] tag.
		assertEquals(asList("a.AVI  25.8 KB  [Subtitle]", "b.mp4  25.8 KB", "c.mkv  25.8 KB"), rows(a));
		assertTrue(new File(a.getFilesDir(), "movielist").isFile());

		// A restart reads the cache without scanning; reload rescans. While the scan runs, the
		// adapter keeps the count that the list view was told, and the scan lets go of the cache.
		copy("movie.mp4", "d.ts");
		// d.ts was copied after the cache was written, so a restart that shows only three rows
		// proves the cache was read instead of a scan.
		assertEquals(3, rows(startMain()).size());
		File cache = new File(a.getFilesDir(), "movielist");
		// This is a baseline count of descriptors; the final check allows fewer than one leaked
		// per reload.
		int open = openFiles();
		for (int i = 0; i < 3; i++) {
			// Deleting the cache first lets the wait below tell when the rescan has written it
			// again, polling at most 1000 × 10 ms.
			cache.delete();
			a.onOptionsItemSelected(new RoboMenuItem(a).setTitle(R.string.reloadMovieListMenuText));
			for (int wait = 0; wait < 1000 && !cache.isFile(); wait++)
				Thread.sleep(10);
			// This runs while the scan may still be filling the list, so a mismatch here would
			// mean the adapter changed size under the list view.
			assertEquals(a.mListView.getCount(), a.mListView.getAdapter().getCount());
			Launcher.waitForDialogs();
		}
		// d.ts sorts after a, b and c, so after the rescans it is the fourth row.
		assertEquals("d.ts  25.8 KB", rows(a).get(3));
		assertTrue(openFiles() < open + 3);
	}

	@Test
	public void folderViewBrowsesAndIsRememberedAcrossRestarts() throws Exception {
		// notes.txt is not a movie, so the folder view should list only the folder, the loose
		// movie and the parent entry.
		copy("movie.mp4", "movies/x.flv");
		copy("movie.srt", "movies/x.srt");
		copy("movie.mp4", "top.mp4");
		copy("movie.srt", "notes.txt");
		iMPlayer a = startMain();
		menu(a, R.string.folderViewMenuText);
		assertEquals(sd.getRoot().getPath(), a.getTitle());
		List<String> rows = rows(a);
		// Only the set of rows is checked here, not their order, so a copy is sorted first.
		Collections.sort(rows);
		assertEquals(asList("...", "movies", "top.mp4  25.8 KB"), rows);

		// The clicked position is this row's index in the list, with the "..." entry counted.
		int folder = rows(a).indexOf("movies");
		a.mListView.performItemClick(null, folder, folder);
		// Inside a folder the "..." row stays first, and the subtitle beside x.flv is detected
		// there too.
		assertEquals(asList("...", "x.flv  25.8 KB  [Subtitle]"), rows(a));
		// The first screen is paused before the second starts, and the new screen opens in the
		// folder left before.
		main.pause();

		iMPlayer again = startMain();
		assertEquals(new File(sd.getRoot(), "movies").getPath(), again.getTitle());
		// Row 0 is "...", which goes up to the parent folder.
		again.mListView.performItemClick(null, 0, 0);
		assertEquals(sd.getRoot().getPath(), again.getTitle());
		menu(again, R.string.listViewMenuText);
		assertEquals("Movie list", again.getTitle());
		// The list view again holds only movies: top.mp4 and x.flv.
		assertEquals(2, rows(again).size());
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		File f = copy("movie.mp4", "a.mp4");
		iMPlayer a = startMain();
		// rowOf finds the entry's index in mMovieList by path, since that list may also hold
		// movies outside this SD card.
		a.mListView.performItemClick(null, rowOf(a, f), 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(f.getPath(), i.getStringExtra("Path"));
	}

	/**
	 * Returns the index of the file's entry in the main screen's list, matched on the full path,
	 * or -1 when it is absent.
	 */
	int rowOf(iMPlayer a, File f) {
		for (int i = 0; i < a.mMovieList.mMovieList.size(); i++)
			if (a.mMovieList.mMovieList.get(i).mFilePath.equals(f.getPath()))
				return i;
		return -1;
	}

	/**
	 * Builds the menu a long press would show: the activity's listener fills a ContextMenuBuilder
	 * given the row as menu info.
	 */
	MenuHolder contextMenu(iMPlayer a, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.mContextMenuCreateListener.onCreateContextMenu(menu, a.mListView,
				new AdapterView.AdapterContextMenuInfo(a.mListView, row, row));
		return new MenuHolder(a, menu);
	}

	/**
	 * Holds one built menu so a test can pick several of its items in turn.
	 */
	static class MenuHolder {
		iMPlayer a;
		ContextMenuBuilder menu;

		MenuHolder(iMPlayer a, ContextMenuBuilder menu) {
			this.a = a;
			this.menu = menu;
		}

		/**
		 * Picks the item with that id, runs the UI work it posts, and returns the activity it
		 * started, or null.
		 */
		Intent pick(int id) {
			a.onContextItemSelected(menu.findItem(id));
			idle();
			return shadowOf(a).getNextStartedActivity();
		}
	}

	@Test
	public void contextMenuPlaysDeletesAndShowsMovieInfo() throws Exception {
		File f = copy("movie.mp4", "a.mp4");
		File gone = copy("movie.mp4", "b.mp4");
		iMPlayer a = startMain();

		MenuHolder m = contextMenu(a, rowOf(a, f));
		// Ids 0 to 4 are expected to be play, play with the soft codec, play with the hard codec,
		// delete, and movie info.
		assertEquals(5, m.menu.size());
		assertEquals(f.getPath(), m.pick(0).getStringExtra("Path"));
		assertTrue(m.pick(1).getBooleanExtra("SoftCodec", false));
		assertTrue(m.pick(2).getBooleanExtra("HardCodec", false));

		m.pick(4);
		// The info dialog describes the streams of the movie.mp4 resource.
		String info = shadowOf(alert()).getMessage().toString();
		assertTrue(info, info.contains("Video: mpeg4 160x120 5.00 fps"));
		assertTrue(info, info.contains("Audio: aac 8000 Hz 1 channels"));

		m.pick(3);
		// Delete asks first; only the positive button removes the file and its row.
		assertEquals(a.getString(R.string.contextMenuDeleteFileTitle), shadowOf(alert()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(f.exists());
		assertEquals(-1, rowOf(a, f));

		// A failed delete (here, of a file already removed) keeps the row, and a dialog says so.
		gone.delete();
		contextMenu(a, rowOf(a, gone)).pick(3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.errorDeleteFailed), shadowOf(alert()).getMessage());
		assertTrue(rowOf(a, gone) >= 0);

		// The deleted file stays gone after a restart.
		assertEquals(-1, rowOf(startMain(), f));
	}

	@Test
	public void folderViewGivesNoContextMenuForFolders() throws Exception {
		// In folder view, row 0 is "..." and row 1 is the Movies folder.
		copy("movie.mp4", "Movies/a.mp4");
		iMPlayer a = startMain();
		menu(a, R.string.folderViewMenuText);
		assertEquals(0, contextMenu(a, 1).menu.size());
	}

	@Test
	public void programInfoShowsVersionVendorCpuAndDevice() throws Exception {
		iMPlayer a = startMain();
		menu(a, R.string.programInfoMenuText);
		String msg = shadowOf(alert()).getMessage().toString();
		String cpu = "";
		// The loop keeps the last "flags" (x86) or "Features" (ARM) line from the host's
		// /proc/cpuinfo. The next check requires one to be found, so the test needs a host that
		// exposes it.
		for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo")))
			if (line.startsWith("flags") || line.startsWith("Features"))
				cpu = line.substring(line.indexOf(':') + 1).trim();
		assertTrue(msg, msg.startsWith("iMPlayer 1.0\nEXAMPLE STUDIO"));
		assertTrue(msg, !cpu.isEmpty() && msg.contains("your cpu -> " + cpu + "\n"));
	}

	@Test
	public void settingsScreenHoldsEveryPreferenceAndReachesThePlayer() throws Exception {
		iMPlayer a = startMain();
		menu(a, R.string.optionsMenuText);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());

		// The settings screen is built from the intent the main screen started.
		PreferenceActivity s = Robolectric.buildActivity(SettingActivity.class, i).setup().get();
		int[] keys = { R.string.settingVideoQuality, R.string.settingVideoDefaultScaleMode,
				R.string.settingVideoFastSeekMode, R.string.settingSubtitleVisible, R.string.settingSubtitleSize,
				R.string.settingSubtitleColor, R.string.settingSubtitleSmiLanguage,
				R.string.settingEtcAutoConnectionPlay, R.string.settingEtcSeekInterval, R.string.settingEtcHoldMode,
				R.string.settingEtcMovieListAutoRefresh, R.string.settingEtcUseKeyBall };
		for (int key : keys)
			assertEquals(s.getString(key), s.findPreference(s.getString(key)).getTitle());
		assertEquals("iMPlayer settings", s.getTitle());

		((android.preference.ListPreference) s.findPreference(s.getString(R.string.settingEtcSeekInterval))).setValue("30");
		assertEquals("30", a.mUtil.getPreference(R.string.settingEtcSeekInterval, "15"));
	}

	/**
	 * Stores the five values the continue offer reads: path, a position of 75.5 s, mode, an old
	 * LastDate, and the auto-play setting.
	 */
	void lastPlayed(String mode, boolean auto) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		p.edit().putString("LastPath", "/x/m.mp4").putFloat("LastPos", 75.5f).putString("LastMode", mode)
				.putLong("LastDate", 1000).putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settingEtcAutoConnectionPlay), auto).commit();
	}

	@Test
	public void resumeOfferContinuesTheLastMovieAndIsClearedEitherWay() throws Exception {
		lastPlayed("ScreenView", false);
		iMPlayer a = startMain();
		// 75.5 s is shown as [01:15]: one minute and fifteen seconds, with the fraction dropped.
		assertEquals("Continue playing m.mp4[01:15]", shadowOf(alert()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("/x/m.mp4", i.getStringExtra("Path"));
		// Mode "ScreenView" turns into the SoftCodec extra; "VideoView" turns into HardCodec
		// below.
		assertTrue(i.getBooleanExtra("SoftCodec", false));
		// Accepting clears LastPath, so the same movie is not offered twice.
		assertEquals("", a.mUtil.getPreference().getString("LastPath", null));

		lastPlayed("VideoView", false);
		// Pausing and resuming the same screen makes it check for the offer again.
		main.pause().resume();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());
		// Declining starts nothing but still clears the values, here LastPos to 0.
		assertEquals(0f, a.mUtil.getPreference().getFloat("LastPos", -1), 0);

		// Auto continue starts it straight away, with no dialog.
		lastPlayed("VideoView", true);
		// The old dialogs are cleared, so alert() can show that auto play opened none.
		ShadowAlertDialog.reset();
		main.pause().resume();
		assertNull(alert());
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("HardCodec", false));
		assertEquals("", a.mUtil.getPreference().getString("LastMode", null));
	}

	@Test
	public void resumeOfferNeedsAllValuesAndAnOldEnoughDate() throws Exception {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// LastMode is empty and no LastDate is stored, so nothing is offered.
		p.edit().putString("LastPath", "/x/m.mp4").putFloat("LastPos", 75.5f).putString("LastMode", "").commit();
		startMain();
		assertNull(alert());
		// All values are present now, but the date is the current time, so it is too recent to
		// offer.
		p.edit().putString("LastMode", "ScreenView").putLong("LastDate", System.currentTimeMillis()).commit();
		ShadowAlertDialog.reset();
		startMain();
		assertNull(alert());
	}

	@Test
	public void mediaChangesRescanTheList() throws Exception {
		iMPlayer a = startMain();
		copy("movie.mp4", "new.mp4");
		// A scanner broadcast for the SD card is expected to rescan, and new.mp4 to show up once
		// the scan finishes.
		a.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_STARTED", Uri.parse("file://" + sd.getRoot())));
		idle();
		Launcher.waitForDialogs();
		assertEquals(asList("new.mp4  25.8 KB"), rows(a));

		// The receiver's marker makes the next resume rescan.
		copy("movie.mp4", "newer.mp4");
		// The receiver leaves a "MediaChanged" marker file. The next resume rescans and deletes
		// it.
		new MediaBCReceiver().onReceive(a, new Intent(Intent.ACTION_MEDIA_MOUNTED));
		main.pause().resume();
		Launcher.waitForDialogs();
		assertEquals(2, rows(a).size());
		assertFalse(new File(a.getFilesDir(), "MediaChanged").exists());
	}

	@Test
	public void listRowsShowTheSavedPosition() throws Exception {
		File f = copy("movie.mp4", "a.mp4");
		iMPlayer a = startMain();
		MovieHistory.saveHistory(f.getPath(), 65.4f);
		MovieHistory.saveTotalTime(f.getPath(), 3725f);
		main.pause().resume();
		// 65.4 s becomes 01:05 and 3725 s becomes 62:05; the minutes are not split into hours.
		assertEquals(asList("a.mp4  25.8 KB  [01:05 / 62:05]"), rows(a));
	}

	@Test
	public void historyIsSavedToItsFileAndLoadedBack() throws Exception {
		startMain();
		MovieHistory.saveHistory("/h/a.mp4", 12.5f);
		MovieHistory.saveTotalTime("/h/a.mp4", 60f);
		// With no arguments it writes memory to the file. The position set to 30 s after that is
		// dropped when loadHistory reads the file back.
		MovieHistory.saveHistory();
		MovieHistory.saveHistory("/h/a.mp4", 30f);
		MovieHistory.loadHistory();
		assertEquals(12.5f, MovieHistory.getHistory("/h/a.mp4"), 0);
		assertEquals(60f, MovieHistory.getTotalTime("/h/a.mp4"), 0);
		// An unknown path reads as position 0.
		assertEquals(0f, MovieHistory.getHistory("/h/unknown.mp4"), 0);

		// Saving lets go of the file.
		int open = openFiles();
		// Ten writes in a row should hold fewer than five extra descriptors open.
		for (int i = 0; i < 10; i++)
			MovieHistory.saveHistory();
		assertTrue(openFiles() < open + 5);
	}
}
