/*
 * Static helpers that send commands to the FTP and discoverer services and hold process-wide
 * server state. Each command method builds an explicit Intent with an int "command" extra and
 * calls startService, so the target service is created if needed and handles the command in its
 * onStartCommand. The call returns at once without waiting. The port and FTP state are static
 * volatile fields visible to any thread. setFtpServerState and getFtpServerStartTime are
 * synchronized together, so the start time is stamped together with the STARTED state.
 */
package com.peldaria.airdrive.service;

import android.content.Context;
import android.content.Intent;

import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.util.BDLog;

public class BDServiceControl {
	public static final int SERVLET_STATE_EXCEPTION = -1;
	public static final int SERVLET_STATE_DESTROYED = -2;
	public static final int SERVLET_STATE_NORMAL = 0;
	public static final int SERVLET_STATE_INITED = 1;
	public static final int FTP_SERVER_STATE_STOPPED = 0;
	public static final int FTP_SERVER_STATE_STARTED = 1;

	private static final String TAG = BDServiceControl.class.getSimpleName();
	private static volatile int mServletState = SERVLET_STATE_NORMAL;
	private static volatile int mFtpServerState = FTP_SERVER_STATE_STOPPED;
	/**
	 * Stays BAD_PORT until setPort is called.
	 */
	private static volatile int mPort = BDConst.BAD_PORT;
	/**
	 * Stays 0 until the state is first set to STARTED, and keeps the last start time after a stop,
	 * since only STARTED updates it.
	 */
	private static long mFtpServerStartTime = 0;

	public static void stopFtpServer(Context context) {
		BDLog.d(TAG, "stopFtpServer");
		// FTP commands go to ServiceFtpMedia but use command codes defined on ServiceFtp.
		Intent intentFTP = new Intent(context, ServiceFtpMedia.class);
		intentFTP.putExtra("command", ServiceFtp.COMMAND_STOP_FTP_SERVER);
		context.startService(intentFTP);
	}

	public static void restartFtpServer(Context context) {
		BDLog.d(TAG, "restartFtpServer");
		Intent intentFTP = new Intent(context, ServiceFtpMedia.class);
		intentFTP.putExtra("command", ServiceFtp.COMMAND_RESTART_FTP_SERVER);
		context.startService(intentFTP);
	}

	public static void requestStatusFtpServer(Context context) {
		BDLog.d(TAG, "requestStatusFtpServer");
        Intent intent = new Intent(context, ServiceFtpMedia.class);
        intent.putExtra("command", ServiceFtp.COMMAND_QUERY_FTP_SERVER_STATUS);
        context.startService(intent);
	}

	public static void notifySessionClosed(Context argContext) {
		BDLog.d(TAG, "notify ftp session closed");
        Intent intent = new Intent(argContext, ServiceFtpMedia.class);
        intent.putExtra("command", ServiceFtp.COMMAND_SESSION_CLOSED);
        argContext.startService(intent);
	}

	/**
	 * Discoverer commands reach ServiceDiscoverer.onStartCommand, which queues them on its handler
	 * thread.
	 */
	public static void startDiscoverer(Context argContext) {
		BDLog.d(TAG, "startDiscoverer");
		Intent intent = new Intent(argContext, ServiceDiscoverer.class);
		intent.putExtra("command", ServiceDiscoverer.COMMAND_START_DISCOVERER);
		argContext.startService(intent);
	}
	public static void stopDiscoverer(Context argContext) {
		BDLog.d(TAG, "stopDiscoverer");
		Intent intent = new Intent(argContext, ServiceDiscoverer.class);
		intent.putExtra("command", ServiceDiscoverer.COMMAND_STOP_DISCOVERER);
		argContext.startService(intent);
	}

	/**
	 * No range check; any int, including BAD_PORT, is stored.
	 */
	public static void setPort(int port) {
		mPort = port;
	}
	
	public static int getPort() {
		return mPort;
	}

	public static synchronized void setFtpServerState(int state) {
		mFtpServerState = state;
		if (mFtpServerState == FTP_SERVER_STATE_STARTED) {
			mFtpServerStartTime = System.currentTimeMillis();
		}
	}

	public static int getFtpServerState() {
		return mFtpServerState;
	}

	public static synchronized long getFtpServerStartTime() {
		return mFtpServerStartTime;
	}
}
