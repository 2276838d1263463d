package net.zaltatia.libsubtitle;

/**
 * One subtitle: start and end time in seconds, and its text.
 */
public class SubtitleElement {
	public float mStartTime = 0;
	public float mEndTime = 0;
	public String mText = "";
}
