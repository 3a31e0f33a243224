/*
 * Settings screen: fills the window with FragmentSettings, shows the app version as the action bar
 * subtitle and hides the home icon. An analytics session opens in onStart and closes in onStop, as
 * on the main screen.
 */
package com.peldaria.airdrive.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.peldaria.airdrive.util.BDUtil;
import com.flurry.android.FlurryAgent;

public class ActivitySettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(BDUtil.getVersionName(getApplicationContext()));
		actionBar.setDisplayShowHomeEnabled(false);
		
		// Replacing android.R.id.content lets the fragment fill the window without any layout
		// file.
		getFragmentManager().beginTransaction().replace(
            android.R.id.content,
            new FragmentSettings()
        ).commit();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    // Start the session and Pass in your API Key
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
}
