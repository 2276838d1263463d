package net.zaltatia.implayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * Helpers shared by the activities: resources, the preferences that SettingActivity edits, toasts
 * and a progress dialog around heavy jobs. mContext is the activity that created it.
 */
public class iMPlayerUtil {

	/**
	 * Runs on a background thread; UI work is posted by the job itself.
	 */
	interface ProgressDialogJob {
		Object job();
	}

	Context mContext;

	public iMPlayerUtil(Context context) {
		mContext = context;
	}

	/**
	 * Shows a progress dialog with the message while the job runs on its own thread, and dismisses
	 * it on the UI thread when the job returns.
	 */
	void showProgressDialogWithHeavyJob(final ProgressDialogJob job, String message) {
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", message, true);

		new Thread(new Runnable() {
			public void run() {
				job.job();
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}).start();
	}

	String getResourceString(int id) {
		return mContext.getResources().getString(id);
	}

	SharedPreferences getPreference() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * The string preference whose key is the string resource keyId.
	 */
	String getPreference(int keyId, String def) {
		return getPreference().getString(getResourceString(keyId), def);
	}

	Locale getLocale() {
		return new Locale(getResourceString(R.string.locale));
	}

	void notifyToUser(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	void notifyToUserLong(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The name after the last '/'; "/sdcard/a.avi" gives "a.avi".
	 */
	static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 734003200 bytes give "700.0 MB".
	 */
	static String fileSizeFomatter(long size) {
		String[] units = { "B", "KB", "MB", "GB" };
		double value = size;
		int unit = 0;

		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	/**
	 * Whether a .smi or .srt with the movie's base name stands beside it, the files that
	 * VideoActivity.testMovie loads.
	 */
	static boolean isSubtitleExist(String moviePath) {
		int index = moviePath.lastIndexOf('.');
		if (index == -1)
			return false;

		String base = moviePath.substring(0, index);
		return new File(base + ".smi").isFile() || new File(base + ".srt").isFile();
	}
}
