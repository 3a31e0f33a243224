package com.peldaria.airdrive.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class BDUtilBroadcast {
	private static Context mContext;

	public static void setContext( Context aContext) {
		mContext = aContext;
	}

    public static void broadcastUpdateClientList(Context context, boolean force) {
        Intent intent = new Intent();
        intent.setAction("com.peldaria.netdrive.CLIENT_UPDATE");
        intent.putExtra("force", force);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastDiscoverStarted(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.peldaria.netdrive.DISCOVER_STARTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastDiscoverStopped(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("com.peldaria.netdrive.DISCOVER_STOPPED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * @brief Send a notification to the registered {@link BroadcastReceiver}s in the Android Framework context with ACTION_FTP_STARTED.
     * @param context the application context 
     * @param argPort the port number of the FTP Server
     */
    public static void broadcastFtpStarted(Context context, int argPort) {
    	if (context != null) {
    	    Intent intent = new Intent();
    	    intent.putExtra("port",argPort);
    	    intent.setAction("com.peldaria.netdrive.FTP_STARTED");
    	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	}
    }

    /**
     * @brief Send a notification to the registered {@link BroadcastReceiver}s in the Android Framework context with ACTION_FTP_STOPPED.
     * @param context the application context 
     */
    public static void broadcastFtpStopped(Context context) {
    	if (context != null) {
    	    Intent intent = new Intent();
    	    intent.setAction("com.peldaria.netdrive.FTP_STOPPED");
    	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	}
    }

    /**
     * @brief Send a notification to the registered {@link BroadcastReceiver}s in the Android Framework context with ACTION_FTP_UPDATED.
     * @param argIp the IP Address that accesses the FTP server
     * @param argFTPCmd the FTP Command launched by the client
     * @param argFile the file path
     * @param argSize the size of the file
     */
    public static void broadcastFtpStatusMsg(String argIp, String argFTPCmd, String argFile, long argSize) {
    	if (mContext != null) {
    		// Prepare extended information bundle
    		Bundle ext = new Bundle();
    		ext.putString("IP", argIp);
    		ext.putString("COMMAND", argFTPCmd);
    		ext.putString("FILENAME", argFile);
    		ext.putLong("SIZE", argSize);
    		Intent intent = new Intent();
    		intent.setAction("com.peldaria.netdrive.STATUS_MSG_V1");
    		intent.putExtra("ARG", ext);
    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    	}
    }
    
    private static long lastTimeFtpStatusUpdate = System.currentTimeMillis();
    private static long MIN_TIME_INTERVAL_BETWEEN_FTP_STATUS_UPDATE = 500L; // millis
    
    public static void broadcastFtpStatusMsg(Bundle ext, boolean force) {
    	if (mContext != null && ( ((System.currentTimeMillis()-lastTimeFtpStatusUpdate) >= 
    			MIN_TIME_INTERVAL_BETWEEN_FTP_STATUS_UPDATE) || force)) {	// at least MIN_TIME_INTERVAL_BETWEEN_FTP_STATUS_UPDATE ms between two broadcasts unless forced
    		lastTimeFtpStatusUpdate = System.currentTimeMillis();
    		Intent intent = new Intent();
    		intent.setAction("com.peldaria.netdrive.STATUS_MSG_V1");
    		intent.putExtra("ARG", ext);
    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    	}
    }
}
