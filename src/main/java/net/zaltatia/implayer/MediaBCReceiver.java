/*
 * Marks that a broadcast arrived by writing a serialized true into the private file
 * "MediaChanged". Any failure is logged and dropped.
 */
package net.zaltatia.implayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class MediaBCReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        try
        {
        	// Opening files through a context for this package name places the flag in that
        	// package's own files directory.
        	Context co = context.createPackageContext("net.zaltatia.implayer", Context.CONTEXT_IGNORE_SECURITY);
              // MODE_PRIVATE truncates the file, so it only ever holds the latest flag.
              FileOutputStream fos  = co.openFileOutput("MediaChanged", Context.MODE_PRIVATE);
              ObjectOutputStream oos = new ObjectOutputStream(fos);
              oos.writeBoolean(true);
              // writeBoolean is buffered; closing writes it out to the file
              oos.close();
        }catch(Exception e)
        {
        	Log.i("IMPlayer",e.toString());
        }		
	}

}
