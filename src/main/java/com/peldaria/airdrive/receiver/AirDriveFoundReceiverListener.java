/*
 * Callback that receives each broadcast Intent unparsed.
 */
package com.peldaria.airdrive.receiver;

import android.content.Intent;

public interface AirDriveFoundReceiverListener {
	void localBroadcastMessageReceived(Intent broadcastMsg);
}
