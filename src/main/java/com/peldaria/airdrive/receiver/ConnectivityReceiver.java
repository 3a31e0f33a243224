/*
 * Restarts or stops the FTP server and the discoverer as Wi-Fi comes and goes. The last SSID seen
 * is remembered, so repeated broadcasts for the same network do nothing. A new or first network
 * triggers a media scan and, when the server preference is on, a restart. Losing Wi-Fi clears the
 * remembered SSID, stops both services and drops all TCP connections.
 */
package com.peldaria.airdrive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldaria.airdrive.ftp.mediastore.MediaStoreReader;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.task.AsyncTaskTcpConnector;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.network.BDNetworkUtil;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG=ConnectivityReceiver.class.getSimpleName();
	/**
	 * Per-instance memory; null means this instance has seen no Wi-Fi or has seen it drop, so the
	 * next connection always counts as new.
	 */
	private String previousSSID = null;
	
	@Override
	public void onReceive(Context argContext, Intent argIntent) {
		if (BDNetworkUtil.haveWifiConnection(argContext)) {
			String ssid = BDNetworkUtil.getWiFiSSID(argContext);
			BDLog.v(TAG, "WIFI connected: " + ssid);
			BDLog.v(TAG, "Previous SSID: " + previousSSID);
			if (previousSSID != null && previousSSID.equals(ssid)) {
				BDLog.v(TAG, "Same SSID. Skip Restarting");
			} else {
				MediaStoreReader mlr = new MediaStoreReader();
				mlr.listMedia(argContext);

	            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(argContext);
	            // A missing preference counts as enabled. The media scan above runs even when the
	            // server is off.
	            boolean service_enabled = prefs.getBoolean("pref_key_server_on_off", true);
	            if (service_enabled) {
	            	BDServiceControl.restartFtpServer(argContext);
					BDServiceControl.startDiscoverer(argContext);
	            }
			}
			// Recorded in both branches, so joining network A twice restarts once, while A then B
			// restarts twice.
			previousSSID = ssid;
		} else {
			BDLog.d(TAG, "No WIFI connection");
			previousSSID = null;
			BDServiceControl.stopDiscoverer(argContext);
			BDServiceControl.stopFtpServer(argContext);
			// close all existing TCP connections
			AsyncTaskTcpConnector.disconnectAll();
		}
	}
}
