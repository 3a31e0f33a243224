package com.peldaria.airdrive.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.peldaria.airdrive.R;
import com.peldaria.airdrive.ftp.mediastore.AirDriveMediaStore;
import com.peldaria.airdrive.service.BDServiceControl;

/**
 * The preferences screen. A change of the device folder setting shows or hides [device] in the
 * FTP root at once; a change of the server setting starts or stops the FTP server.
 */
public class FragmentSettings extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("pref_key_show_device_folder".equals(key)) {
			AirDriveMediaStore.INSTANCE.updateDeviceFolder(getActivity());
		} else if ("pref_key_server_on_off".equals(key)) {
			if (prefs.getBoolean(key, true)) {
				BDServiceControl.restartFtpServer(getActivity());
			} else {
				BDServiceControl.stopFtpServer(getActivity());
			}
		}
	}
}
