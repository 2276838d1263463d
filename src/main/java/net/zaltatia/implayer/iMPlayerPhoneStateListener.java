package net.zaltatia.implayer;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Pauses playback, as the pause button does, when a call rings or is taken.
 */
public class iMPlayerPhoneStateListener extends PhoneStateListener {

	VideoActivity mParent;

	public iMPlayerPhoneStateListener(VideoActivity parent) {
		mParent = parent;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_RINGING
				|| state == TelephonyManager.CALL_STATE_OFFHOOK) {
			mParent.mPauseButtonClickListener.onClick(null);
		}
	}
}
