/*
 * A VideoView that sizes itself to the screen according to the parent activity's scale mode.
 * ScaleScreen positions and sizes the view through AbsoluteLayout parameters, and onMeasure
 * reports a matching size on each layout pass. Both methods read the package fields mVideoWidth,
 * mVideoHeight and mParent, which must be set before either runs, plus the static screen size held
 * by VideoActivity. When the video is too narrow for the screen, ratio-keeping modes fill the
 * height and centre horizontally; when it is too wide, they fill the width and centre vertically.
 */
package net.zaltatia.implayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import net.zaltatia.implayer.VideoActivity.ScreenScaleMode;

public class HardVideoView extends VideoView{


	public HardVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HardVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HardVideoView(Context context) {
		super(context);
	}

	/**
	 * The video's size in pixels. If mVideoHeight is 0, videoRatio becomes Infinity, or NaN when
	 * the width is also 0.
	 */
	int mVideoWidth;
	int mVideoHeight;
	VideoActivity mParent;
	
	public void ScaleScreen(ScreenScaleMode scalemode)
	{
		// A request for RATIO_CUT_FULL is downgraded to RATIO_FULL. The parent's mode is rewritten
		// as well, so onMeasure sizes the view the same way.
		if(scalemode == ScreenScaleMode.RATIO_CUT_FULL)
		{
			scalemode = ScreenScaleMode.RATIO_FULL;
			mParent.mScreenScaleMode = ScreenScaleMode.RATIO_FULL;
		}
		
		// The view must sit in an AbsoluteLayout; any other parameters type throws
		// ClassCastException here.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
		
		int mScreenWidth = VideoActivity.mScreenWidth;
		int mScreenHeight = VideoActivity.mScreenHeight;
		
		float videoRatio = (float)mVideoWidth/mVideoHeight;
		float screenRatio = (float)mScreenWidth/mScreenHeight;
		
		if(ScreenScaleMode.RATIO_FULL == scalemode)
		{
			int resultWidth, resultHeight;
			int resultX,resultY;
			
			// Example: on a 1280x720 screen (ratio 1.78) a 640x480 video (ratio 1.33) takes the
			// first branch. Its width is 720*1.333=960, and x=(1280-960)/2=160 centres it.
			if(screenRatio > videoRatio)
			{
				//scale Height
				resultWidth = (int)(mScreenHeight*videoRatio);
				resultHeight = mScreenHeight;
				resultX = (mScreenWidth - resultWidth)/2;
				resultY = 0;
			}
			else
			{
				//scale Width
				resultWidth = mScreenWidth;
				resultHeight = (int)(mScreenWidth/videoRatio);
				resultX = 0;
				resultY = (mScreenHeight - resultHeight)/2;			
			}
			
			lp.x = resultX;
			lp.y = resultY;	
			lp.width = resultWidth;
			lp.height = resultHeight;
		}
		else if(ScreenScaleMode.FULL == scalemode)
		{
			int resultWidth, resultHeight;
			int resultX,resultY;
			
			//Full Screen
			resultWidth = mScreenWidth;
			resultHeight = mScreenHeight;
			resultX = 0;
			resultY = 0;
					
			lp.x = resultX;
			lp.y = resultY;	
			lp.width = resultWidth;
			lp.height = resultHeight;
		}
		else if(ScreenScaleMode.RATIO_CUT_FULL == scalemode)
		{
			int resultWidth, resultHeight;
			int resultX,resultY;

			
			if(screenRatio > videoRatio)
			{
				//scale width
				resultWidth = mScreenWidth;
				resultHeight = (int)(mScreenWidth/videoRatio);
				resultX = 0;
				resultY = (mScreenHeight - resultHeight)/2;				
			}
			else
			{
				//scale height
				resultWidth = (int)(mScreenHeight*videoRatio);
				resultHeight = mScreenHeight;
				resultX = (mScreenWidth - resultWidth)/2;
				resultY = 0;				
			}
			
			lp.x = resultX;
			lp.y = resultY;	
			lp.width = resultWidth;
			lp.height = resultHeight;
		}
		// The new position and size take effect only once the parameters are set back on the view.
		setLayoutParams(lp);
	}
		
	/**
	 * The measure specs are ignored; the size comes from the screen, the video ratio and the
	 * parent's current mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int mScreenWidth = VideoActivity.mScreenWidth;
		int mScreenHeight = VideoActivity.mScreenHeight;
		
		float videoRatio = (float)mVideoWidth/mVideoHeight;
		float screenRatio = (float)mScreenWidth/mScreenHeight;
		int resultWidth, resultHeight;
		if(mParent.mScreenScaleMode == ScreenScaleMode.FULL)
		{
			resultWidth = mScreenWidth;
			resultHeight = mScreenHeight;
			
			setMeasuredDimension(resultWidth, resultHeight);
		}
		else if(mParent.mScreenScaleMode == ScreenScaleMode.RATIO_FULL)
		{
			if(screenRatio > videoRatio)
			{
				//scale Height
				resultWidth = (int)(mScreenHeight*videoRatio);
				resultHeight = mScreenHeight;
			}
			else
			{
				//scale Width
				resultWidth = mScreenWidth;
				resultHeight = (int)(mScreenWidth/videoRatio);
			}
			
			setMeasuredDimension(resultWidth, resultHeight);
		}
		else if(mParent.mScreenScaleMode == ScreenScaleMode.RATIO_CUT_FULL)
		{
			// This branch covers the screen while keeping the ratio, so one side overflows. With
			// the same example, width 1280 gives height 1280/1.333=960, which is taller than 720.
			if(screenRatio > videoRatio)
			{
				//scale width
				resultWidth = mScreenWidth;
				resultHeight = (int)(mScreenWidth/videoRatio);
			}
			else
			{
				//scale height
				resultWidth = (int)(mScreenHeight*videoRatio);
				resultHeight = mScreenHeight;
			}
			
			setMeasuredDimension(resultWidth, resultHeight);
		}
		
		 requestFocus();
	}


}
