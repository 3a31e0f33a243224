package com.flurry.android;

import android.content.Context;

/**
 * STAND-IN for the Flurry analytics agent (an outside service; the served artifact has no
 * onStartSession(Context, String)). It records and sends nothing.
 */
public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
