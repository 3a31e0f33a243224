/*
 * Background service that finds desktops on the local network and reconnects to known ones.
 * Commands from onStartCommand are queued onto a dedicated handler thread, which starts or stops
 * discovery. Starting connects to allowed desktops saved for the current SSID, launches a UDP
 * discovery task and, if the TCP scanning preference is on, batches of TCP probe tasks. A daemon
 * timer asks the current UDP task to send discovery messages at a fixed interval. The tasks call
 * back into this service, which adds or updates desktops in the database and broadcasts list
 * changes.
 */
package com.peldaria.airdrive.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.receiver.ConnectivityReceiver;
import com.peldaria.airdrive.task.AsyncTaskDiscovererTcp;
import com.peldaria.airdrive.task.AsyncTaskDiscovererUdp;
import com.peldaria.airdrive.task.AsyncTaskTcpConnector;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtilBroadcast;
import com.peldaria.airdrive.util.network.BDNetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ServiceDiscoverer extends Service implements
		AsyncTaskDiscovererUdp.Receiver,
		AsyncTaskDiscovererTcp.DiscovererTcpReceiver {
	public static final int COMMAND_START_DISCOVERER = 1;
	public static final int COMMAND_STOP_DISCOVERER  = 2;
	public static final int COMMAND_REPORT_NETDRIVES = 3;
	
	private static final String TAG = ServiceDiscoverer.class.getSimpleName();
	private Looper mServiceLooper = null;
	private ServiceHandler mServiceHandler = null;
	private AsyncTaskDiscovererUdp mDiscovererTask = null;
	private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
	private Timer mTimer = null;
	/**
	 * Guards against double starts: set in startDiscoverer and cleared by the stop command, so a
	 * second start before a stop is ignored.
	 */
	private boolean mDiscovererStarted = false;
	
	/**
	 * Called from onCreate on the main thread and from the handler thread, hence synchronized
	 * around the started flag. The flag is set before any work, so discovery counts as started
	 * even if a later step fails, until a stop arrives.
	 */
	private synchronized void startDiscoverer(Context context) {
		if ( mDiscovererStarted ) {
			BDLog.i(TAG, "Discoverer already started");
			return;
		}
		mDiscovererStarted = true;
		BDLog.i(TAG, "startDiscoverer()");
		String ssid = BDNetworkUtil.getWiFiSSID(context);
		BDLog.v(TAG, "WIFI SSID is " + ssid);
		// Reconnection to saved desktops runs before scanning and uses the stored ip and port
		// without waiting for an announcement.
		tryConnectToNetDriveUnderSameSsid(context, ssid);
		startUdpDiscoverer(context); 
        // check user setting
        boolean tcpScanning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_tcp_scanning", false);
        if ( tcpScanning ) {
        	startTcpDiscoverer(context); 
        }
	}
	
	private void tryConnectToNetDriveUnderSameSsid(Context context, String ssid) {
		// Each check ends the attempt with only a log line; a null SSID means no reconnection is
		// tried.
		if (ssid == null) {
			BDLog.v(TAG, "tryConnectToNetDriveUnderSameSsid(): ssid is null. skip");
			return;
		} else if (context == null) {
			BDLog.v(TAG, "tryConnectToNetDriveUnderSameSsid(): context is null. skip");
			return;
		} else {
			if ( AirDriveDBManager.INSTANCE.getNetDriveDBHelper(context) == null ) {
				BDLog.v(TAG, "tryConnectToNetDriveUnderSameSsid(): Cannot get DB helper. skip");
				return;
			}
		}
		
		BDLog.v(TAG, "tryConnectToNetDriveUnderSameSsid(): Look for NetDrive in same ssid " + ssid);
		ArrayList<NetDriveDesktop> netdrivesWithSameSsid = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(context).getListWithSsid(ssid);
		for ( NetDriveDesktop nd : netdrivesWithSameSsid ) {
			BDLog.v(TAG, "tryConnectToNetDriveUnderSameSsid(): found " + nd.name());
			// 1: allowed
			if ( nd.allow() == 1 ) {
				// Only desktops with allow equal to 1 are connected; any other value, including
				// the default 0 from a missing key, is skipped.
				AsyncTaskTcpConnector.connect(context, nd.uniqueId(), nd.ip(), nd.port());
			}
		}
	}

	private void startUdpDiscoverer(Context context) {
		// Only this latest task is reached by the timer and by the stop command.
		mDiscovererTask = new AsyncTaskDiscovererUdp(context, this);
		// UDP scan in parallel
		mDiscovererTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
	}
	
	private void startTcpDiscoverer(Context context) {
		// Addresses are split into groups of five, one TCP task each. With 12 candidates the loop
		// launches tasks for indexes 0-4 and 5-9, and the check after the loop launches the last
		// 2.
		int num_ip_for_task = 5;
		try {
			String[] addresses = BDNetworkUtil.getCandidateAddress(context);
       		ArrayList<String> ips = null;
			// A null address array skips the loop and launches nothing.
			for ( int i = 0; addresses != null && i < addresses.length; i++ ) {
				// A new list starts at each multiple of five and ips is nulled after each full
				// group, so the leftover check sees only a partial group.
				if ( i % num_ip_for_task == 0 ) {
					ips = new ArrayList<String>();
				}
				ips.add(addresses[i]);
				
				if ( i % num_ip_for_task == (num_ip_for_task - 1) ) {
					AsyncTaskDiscovererTcp task = new AsyncTaskDiscovererTcp(context, this, ips);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
					ips = null;
				}
			}
			// check for remaining ips
			if ( ips != null ) {
				AsyncTaskDiscovererTcp task = new AsyncTaskDiscovererTcp(context, this, ips);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	// handle incoming command
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			BDLog.v(TAG, "handleMessage " + msg.arg1);
			// Runs on the handler thread, so commands are handled one at a time in arrival order.
			if (msg.arg1 == COMMAND_START_DISCOVERER) {
				startDiscoverer(getApplicationContext());
			} else if (msg.arg1 == COMMAND_STOP_DISCOVERER) {
				// Clearing the flag lets a later start run again. Only the UDP task is quit; TCP
				// tasks and open connections are not touched here.
				mDiscovererStarted = false;
				if (mDiscovererTask != null) {
					BDLog.i(TAG, "## AsyncTaskDiscoverer is being stopped.");
					mDiscovererTask.quitTask();
					mDiscovererTask = null;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		BDLog.v(TAG, "onCreate");
		// Discovery begins here, before the handler exists, so a re-created service starts
		// discovering even without a command. A following start command is then ignored by the
		// started flag.
		startDiscoverer(this);
		
		HandlerThread thread = new HandlerThread("NetDriveDiscoverer",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver lives as long as this service, so its remembered SSID starts over each time
		// the service is re-created.
		registerReceiver(mConnectivityReceiver, filter);
				
		// start discovery timer
		mTimer = new Timer(true);
		// A daemon timer, so it does not keep the process alive. After DISCOVERY_MESSAGE_WAIT ms
		// it fires every DISCOVERY_MESSAGE_INTERVAL ms, and it does nothing while no UDP task is
		// set.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Exceptions are caught so the timer keeps firing; an uncaught one would end the
				// Timer for good.
				try {
					// Read once, as a stop command on the handler thread may clear the field.
					AsyncTaskDiscovererUdp task = mDiscovererTask;
					if (task != null) {
						task.sendDiscoveryMessage();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, BDConst.DISCOVERY_MESSAGE_WAIT, BDConst.DISCOVERY_MESSAGE_INTERVAL);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BDLog.d(TAG, "Service started: " + TAG + " startId=" + startId);
		Message msg;
		
		if (mServiceHandler == null ) {
			BDLog.e(TAG, "mServiceHandler is null");
		} else if (intent == null) {
			// A sticky restart delivers a null intent, which is only logged; onCreate has already
			// started discovery by then.
			BDLog.e(TAG, "intent is null");
		} else {
			msg = mServiceHandler.obtainMessage();
			if (msg == null) {
				BDLog.e(TAG, "obtainMessage() returned null");
			} else {
				// A missing command extra defaults to start.
				msg.arg1 = intent.getIntExtra("command",COMMAND_START_DISCOVERER);

				mServiceHandler.sendMessage(msg);
			}
		}
		
		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		BDLog.v(TAG, "Service stopped");
		// Releases what onCreate started, so a re-created service does not add to it.
		unregisterReceiver(mConnectivityReceiver);
		mTimer.cancel();
		mServiceLooper.quit();
		if (mDiscovererTask != null) {
			mDiscovererTask.quitTask();
		}
	}
	
	// callback from AsyncTaskDiscovererUdp (check the interface if new method added)
	@Override
	public NetDriveDesktop addAnnouncedServer(NetDriveDesktop aNetdrive) {
		if ( aNetdrive == null ) return null;

		BDLog.v(TAG, "addAnnouncedServer: " + aNetdrive.uniqueId() );
        NetDriveDesktop nd = null;
        boolean forceUpdateUi = false;
		
        AirDriveDBHelper dbHelper = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(this);
		// An indexOf of -1 means the unique id is not stored yet; any other value takes the update
		// path.
		if ( dbHelper.indexOf(aNetdrive.uniqueId()) == -1 ) {
			BDLog.e(TAG, "New NetDrive found " + aNetdrive.uniqueId());
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// True refuses new desktops. Known desktops are still updated.
			boolean doNotAddMoreDevices = prefs.getBoolean("pref_key_do_not_add_more_devices", false);
			if (doNotAddMoreDevices) {
				BDLog.e(TAG, "pref_key_do_not_add_more_devices is true. skip.");
				// Returning null here also skips the list broadcast.
				return null;
			}
			nd = dbHelper.addNetDriveDesktop(aNetdrive);
			// New entries force a UI refresh, while updates pass false.
			forceUpdateUi = true;
		} else {
			nd = dbHelper.updateNetDriveDesktop(aNetdrive);
		}
		
		// A null result from the add or the update sends no broadcast.
		if ( nd != null ) {
			BDUtilBroadcast.broadcastUpdateClientList(this, forceUpdateUi);
		}
		return nd;
	}
	
	@Override
	public void startUdpSearching() {
		BDUtilBroadcast.broadcastDiscoverStarted(this);
	}
	
	@Override
	public void finishedUdpSearching() {
		BDUtilBroadcast.broadcastDiscoverStopped(this);
	}
	
	@Override
	public void udpSearchTimeout() {
		// The UDP timeout and the TCP completion send the same client-update action locally, while
		// the start and end of a UDP search go through the broadcast helpers.
		Intent intent = new Intent();
		intent.setAction("com.peldaria.netdrive.CLIENT_UPDATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void tcpSearchFinished() {
		Intent intent = new Intent();
		intent.setAction("com.peldaria.netdrive.CLIENT_UPDATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
