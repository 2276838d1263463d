package net.zaltatia.implayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Start-up stand-in for the phone: under Robolectric's runner it takes the folder named by the
 * system property "sdcard" as external storage, starts the manifest's MAIN/LAUNCHER activity,
 * lets the first scan finish and prints the screen: the title and each row's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard", ".")).toAbsolutePath());
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		waitForDialogs();
		System.out.println(screen(activity));
	}

	/** Idles the UI thread until no progress dialog (the scan's) is showing. */
	static void waitForDialogs() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		boolean working = true;
		while (working && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			working = false;
			for (Dialog d : ShadowDialog.getShownDialogs())
				working |= d instanceof ProgressDialog && d.isShowing();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title, then a line per list row with the row's non-empty texts. */
	static String screen(Activity activity) {
		StringBuilder b = new StringBuilder(activity.getTitle()).append('\n');
		ListView list = (ListView) activity.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(adapter.getView(i, null, list), row);
			b.append(row.toString().trim()).append('\n');
		}
		return b.toString();
	}

	static void texts(View v, StringBuilder row) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			row.append(((TextView) v).getText().toString().trim()).append("  ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), row);
	}
}
