/*
 * Splash screen: shows a full-screen layout with the app version while a background thread waits
 * one second, then opens ActivityMain and finishes itself, so pressing back does not return here.
 * onDestroy interrupts that thread.
 */
package com.peldaria.airdrive.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.peldaria.airdrive.R;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtil;
import com.peldaria.airdrive.util.SystemUiHider;

public class ActivitySplash extends Activity {
	
	public final static String TAG = ActivitySplash.class.getSimpleName();
		
	// Opens the main activity after a short delay
	private class IntentLauncher extends Thread {
		@Override
		public void run() {
			// Sleeps on a worker thread so the UI thread stays free to draw. An interrupt, sent when
			// the splash is destroyed, cancels the launch.
			try {
				Thread.sleep(1000);
			} catch(Exception e) {
				BDLog.e(TAG, e.getMessage());
				return;
			}
			Intent mainMenuIntent = new Intent(ActivitySplash.this, ActivityMain.class);
			ActivitySplash.this.startActivity(mainMenuIntent);
			ActivitySplash.this.finish();
		}
	}
    
	private static final boolean AUTO_HIDE = true;

	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	
	private static final boolean TOGGLE_ON_CLICK = false;
	
	private static final int HIDER_FLAGS = 6;

	private SystemUiHider mSystemUiHider;

	private IntentLauncher mLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen);

		TextView tvVersionName = (TextView) findViewById(R.id.version_name);
		// The version label may be absent from the layout; a missing view is skipped.
		if(tvVersionName!=null) tvVersionName.setText(BDUtil.getVersionName(getApplicationContext()));
		
		mLauncher = new IntentLauncher();
		mLauncher.start();		
	}

	@Override
	protected void onDestroy() {
		// If the one-second sleep has already ended, the interrupt changes nothing and the main
		// activity still opens.
		mLauncher.interrupt();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
}
