package net.zaltatia.implayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The soft-codec surface. Its draw thread waits until VideoActivity.openMovie clears
 * mRenderWaitFlag, starts LibFFmpeg's playback and draws each rendered frame until mDrawThreadFlag
 * is cleared or the media ends.
 */
public class ScreenView extends SurfaceView {

	VideoActivity mParent;
	volatile Boolean mRenderWaitFlag = true;
	volatile Boolean mScreenModeChanged = false;
	boolean mFullScreenMode = false;
	Rect mFullScreenTargetRect = new Rect();
	volatile boolean mDrawThreadFlag = false;
	Thread mDrawThread = null;
	int mDrawPosX = 0;
	int mDrawPosY = 0;
	int mDrawWidth = 0;
	int mDrawHeight = 0;
	int mPixelFormat = PixelFormat.RGB_565;
	String mFilePath = "";
	boolean mIsMediaEnd = false;
	int mVideoPlayResult = 0;

	public ScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void initVideoView() {
		mDrawThreadFlag = true;
		mDrawThread = new Thread(new Runnable() {
			public void run() {
				drawLoop();
			}
		});
		mDrawThread.start();
	}

	/**
	 * Ends the activity on the UI thread the way the hard-codec completion listener does.
	 */
	private void endActivity() {
		mParent.runOnUiThread(new Runnable() {
			public void run() {
				mParent.onPause();
			}
		});
	}

	private void drawLoop() {
		// openMovie clears the flag and notifies its object. The hard-codec path never clears it,
		// so the wait times out to end the thread once the activity finishes or drops this view.
		Boolean renderWaitFlag = mRenderWaitFlag;
		synchronized (renderWaitFlag) {
			while (mRenderWaitFlag) {
				if (mParent.isFinishing() || mParent.mScreenView != this)
					return;
				try {
					renderWaitFlag.wait(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		getHolder().setFormat(mPixelFormat);
		Bitmap bitmap = Bitmap.createBitmap(mParent.mVideoWidth, mParent.mVideoHeight,
				mPixelFormat == PixelFormat.RGBA_8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

		mVideoPlayResult = LibFFmpeg.getInstance().startMedia();
		if (mVideoPlayResult < 0) {
			endActivity();
			return;
		}
		LibFFmpeg.getInstance().initVideoOutput(mParent.mVideoWidth, mParent.mVideoHeight);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		while (mDrawThreadFlag) {
			// scaleScreen waits for this notify before it changes the geometry, then notifies back.
			if (mScreenModeChanged) {
				synchronized (mParent.mDrawThreadWaitFlag) {
					mParent.mDrawThreadWaitFlag.notify();
				}
				synchronized (mScreenModeChanged) {
					try {
						mScreenModeChanged.wait(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
				mScreenModeChanged = false;
			}

			LibFFmpeg.getInstance().renderFrame(bitmap);

			Canvas canvas = getHolder().lockCanvas();
			if (canvas != null) {
				if (mFullScreenMode)
					canvas.drawBitmap(bitmap, null, mFullScreenTargetRect, paint);
				else if (mParent.mScreenScaleMode == VideoActivity.ScreenScaleMode.FULL)
					canvas.drawBitmap(bitmap, null, new Rect(0, 0, mDrawWidth, mDrawHeight), paint);
				else
					canvas.drawBitmap(bitmap, mDrawPosX, mDrawPosY, paint);
				getHolder().unlockCanvasAndPost(canvas);
			}

			if (LibFFmpeg.getInstance().mediaFinished() == 1) {
				mIsMediaEnd = true;
				endActivity();
				break;
			}
		}

		LibFFmpeg.getInstance().releaseVideoOutput();
	}
}
