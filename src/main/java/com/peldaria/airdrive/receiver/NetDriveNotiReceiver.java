package com.peldaria.airdrive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldaria.airdrive.util.BDLog;

/**
 * Forwards received broadcasts to the listener.
 */
public class NetDriveNotiReceiver extends BroadcastReceiver {
	private static final String TAG=NetDriveNotiReceiver.class.getSimpleName();
	/**
	 * Must be non-null, because onReceive calls it without a check.
	 */
	AirDriveFoundReceiverListener mListener;
	
	public NetDriveNotiReceiver(AirDriveFoundReceiverListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BDLog.v(TAG,"NetDriveNotiReceiver.onReceive");
		// Parsing of the broadcast is left to the listener
		mListener.localBroadcastMessageReceived(intent);
	}
}
