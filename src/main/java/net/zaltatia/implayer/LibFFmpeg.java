/*
 * A single shared gateway to the native FFmpeg wrapper. InitInstance must run before getInstance
 * returns anything but null. The native methods open, play, seek and render media, and read stream
 * and subtitle information. Each one is bound through JNI to a function in the libraries loaded by
 * the static block.
 */
package net.zaltatia.implayer;

import android.graphics.Bitmap;

public class LibFFmpeg {

	private static LibFFmpeg mInstance = null;
	
	private LibFFmpeg()
	{
		
	}
	
	/**
	 * Creates the instance and replaces any earlier one; getInstance only returns what this
	 * stored.
	 */
	static void InitInstance()
	{
		mInstance = new LibFFmpeg();
	}
	
	static LibFFmpeg getInstance()
	{
		return mInstance;
	}
	
	/**
	 * Calls shutDown on the current instance, so it throws NullPointerException if InitInstance
	 * has not run.
	 */
	static void reload()
	{
		LibFFmpeg.getInstance().shutDown();
		System.loadLibrary("ffmpegwrapper");
	}
	
	public native int initFFMpeg();
	public native int shutDown();
	public native String getMovieInfo2(String filename);
	public native int openFile(String filename,float startposition);
	public native int seekMedia(float seektime);
	public native float getPlayRate();
	public native int setPlayRate(float rate);
	public native int getFps();
	public native int startMedia();
	public native int pauseMedia();
	public native int stopMedia();
	public native int resumeMedia();
	public native int getMediaState();
	public native int getVideoWidth();
	public native int getVideoHeight();
	public native float getVideoFPS();
	public native int getVideoBufferSize();
	public native String getMovieInfo(String filename);
	public native int setScreenSize(int width,int height);
	public native int initVideoOutput(int width,int height);
	public native int renderFrame(Bitmap videoView);
	public native int releaseVideoOutput();
	public native int mediaFinished();
	public native int setPixelFormat(int format);
	public native int setOutputSize(int width,int height);
	public native int openSubtitle(String filename);
	public native int getNextSubtitle();
	public native String getSubtitleString();
	public native int setScaleMode(int mode);
	
	public native float getMediaTotalLength();
	public native float getMediaTime();
	
	public native int getSubtitleDataNum();
	public native float getSubtitleStartTime();
	public native float getSubtitleEndTime();
	public native String getAudioCodecName();
	public native String getVideoCodecName();
	public native int getAudioCodecChannel();
	public native int getAudioCodecHZ();
	public native String getCpuFectures();
	public native int setFastSeekMode(int mode);
	
	
	static {
		
		// These run once, when the class is first initialized and before any native call. If a
		// library is not found, UnsatisfiedLinkError is thrown and class initialization fails.
		System.loadLibrary("dl");
		System.loadLibrary("jnigraphics");
		System.loadLibrary("jniaudio");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpegwrapper");
	}
}
