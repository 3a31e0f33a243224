/*
 * Starts the discoverer through BDServiceControl on every broadcast it receives, whatever the
 * intent's action.
 */
package com.peldaria.airdrive.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldaria.airdrive.service.BDServiceControl;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BDServiceControl.startDiscoverer(context);
	}

}
