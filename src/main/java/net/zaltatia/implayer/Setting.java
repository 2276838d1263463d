package net.zaltatia.implayer;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Static store of the values the player records, such as the last played movie. It is saved to
 * "setting" as one serialized map, the way MovieHistory keeps "videohistory".
 */
public class Setting {

	private Setting()
	{
		
	}
	
	private static Map<String, Object> mSetting = new HashMap<String, Object>();
	
	static void loadSetting()
	{
		try
		{
			// If the file is missing or unreadable, the map keeps its current contents.
			FileInputStream fis  = iMPlayer.mUtil.mContext.openFileInput("setting");
			ObjectInputStream ois = new ObjectInputStream(fis);
			mSetting = (Map<String, Object>) ois.readObject();
			ois.close();
		}catch(java.lang.Exception e)
		{
			
		}
	}
	
	static void saveSetting()
	{
		try
		{
			FileOutputStream fos  = iMPlayer.mUtil.mContext.openFileOutput("setting", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mSetting);
			oos.close();
		}
		catch (Exception e) {
			Log.e("IMPlayer",e.toString());
		}
	}
	
	static void putStringValue(String key,String value)
	{
		mSetting.put(key, value);
	}
	
	static void putFloatValue(String key,float value)
	{
		mSetting.put(key, value);
	}
}
