/*
 * A static, process-wide store that maps each media path to a saved playback position and a total
 * length. The put methods change memory only; saveHistory() writes both maps to "videohistory" as
 * two serialized objects, and loadHistory reads them back in that same order. Both file methods
 * need iMPlayer.mUtil.mContext to be set.
 */
package net.zaltatia.implayer;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class MovieHistory {

	private MovieHistory()
	{
		
	}
	
	private static Map<String, Float> mHistory = new HashMap<String, Float>();
	private static Map<String, Float> mHistoryTotalTime = new HashMap<String, Float>();
	
	static void loadHistory()
	{
		// The lock is the map object in use now; loadHistory swaps mHistory for the map it reads.
		synchronized (mHistory) {
			try
			{
				FileInputStream fis  = iMPlayer.mUtil.mContext.openFileInput("videohistory");
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Any failure is silently ignored and leaves the maps as they were. If only the
				// second read fails, the new positions come with the old total times.
				mHistory = (Map<String, Float>) ois.readObject();
				mHistoryTotalTime  = (Map<String, Float>) ois.readObject();
				ois.close();
			}catch(java.lang.Exception e)
			{
				
			}
		}
	}
	
	static void saveHistory()
	{
		synchronized (mHistory) {
			try
			{
				FileOutputStream fos  = iMPlayer.mUtil.mContext.openFileOutput("videohistory", Context.MODE_PRIVATE);
				
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mHistory);
				oos.writeObject(mHistoryTotalTime);
				oos.close();
			}
			catch (Exception e) {
				Log.e("IMPlayer",e.toString());
			}
		}
	}
	
	/**
	 * This stays in memory until the no-argument saveHistory() runs.
	 */
	static void saveHistory(String path,float pos)
	{
		mHistory.put(path, pos);
	}
	
	static void saveTotalTime(String path,float pos)
	{
		mHistoryTotalTime.put(path, pos);
	}
	
	/**
	 * An unknown path gives 0. A null path throws NullPointerException at the synchronized
	 * statement.
	 */
	static float getHistory(String path)
	{
		synchronized (path) {
			if(mHistory.containsKey(path))
				return mHistory.get(path);
			else
				return 0;
		}
	}
	
	static float getTotalTime(String path)
	{
		synchronized (path) {
			if(mHistoryTotalTime.containsKey(path))
				return mHistoryTotalTime.get(path);
			else
				return 0;
		}		
	}
	
}
