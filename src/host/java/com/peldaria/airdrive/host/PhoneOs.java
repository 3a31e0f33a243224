package com.peldaria.airdrive.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of what Android does for the app under Robolectric: it runs the services that
 * the app starts with startService (each created once, then given each start command, as the OS
 * would), lets the main looper's time pass, puts the phone on a Wi-Fi network on loopback, and
 * gives its storage the sizes of the machine's file system.
 */
public class PhoneOs {
	private final Application mApp;
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId = 0;

	public PhoneOs(Application app) {
		mApp = app;
	}

	/**
	 * Joins a Wi-Fi network on loopback: the phone's address, the netmask (the broadcast and the
	 * scanned addresses come from them) and the SSID. Only 127.x addresses are taken.
	 */
	public void joinWifi(String address, String netmask, String ssid) throws Exception {
		if (!address.startsWith("127.")) {
			throw new IllegalArgumentException("loopback only: " + address);
		}
		InetAddress ip = InetAddress.getByName(address);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(ip);
		WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = toInt(ip);
		dhcp.netmask = toInt(InetAddress.getByName(netmask));
		shadowOf(wifi).setDhcpInfo(dhcp);
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Gives the phone's external storage directory the total and usable space of the machine's
	 * file system that holds it, in StatFs blocks.
	 */
	public void mountStorage() {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		long block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / block), (int) (dir.getFreeSpace() / block),
				(int) (dir.getUsableSpace() / block));
	}

	/**
	 * Leaves Wi-Fi: a mobile network becomes the active one.
	 */
	public void leaveWifi() {
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
	}

	private void setActiveNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * Tells the app's receivers that connectivity changed.
	 */
	public void announceConnectivity() {
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs every service start the app asked for since the last call; returns how many.
	 */
	public int runStartedServices() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			service(intent).withIntent(intent).startCommand(0, ++mStartId);
			count++;
		}
		return count;
	}

	/**
	 * The running instance of a service, or null when it was never started.
	 */
	public Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = mServices.get(type);
		return controller == null ? null : controller.get();
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = mServices.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				mServices.put(type, controller);
			}
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One step of the phone: background threads get the given time, the main looper runs what
	 * falls due in it, then the services get what was started.
	 */
	public void step(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int toInt(InetAddress address) {
		byte[] b = address.getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}
}
