package com.peldaria.airdrive.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi facts for discovery and the FTP address. Android gives IPv4 addresses as ints with the
 * first octet in the lowest byte.
 */
public class BDNetworkUtil {

	private static WifiManager wifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * True when the active network is Wi-Fi and connected.
	 */
	public static boolean haveWifiConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/**
	 * The SSID without its quotes, or null when not on Wi-Fi.
	 */
	public static String getWiFiSSID(Context context) {
		if (!haveWifiConnection(context)) {
			return null;
		}
		String ssid = wifi(context).getConnectionInfo().getSSID();
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static String getWifiAddress(Context context) {
		return toText(wifi(context).getConnectionInfo().getIpAddress());
	}

	/**
	 * (ip & mask) | ~mask from the DHCP info; refused while that info holds no address.
	 */
	public static InetAddress getBroadcastAddress(Context context) throws IOException {
		DhcpInfo dhcp = dhcp(context);
		return InetAddress.getByName(toText((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask));
	}

	/**
	 * Every other host address of this subnet, for the TCP scan; none when not on Wi-Fi.
	 */
	public static String[] getCandidateAddress(Context context) throws IOException {
		List<String> list = new ArrayList<String>();
		if (haveWifiConnection(context)) {
			DhcpInfo dhcp = dhcp(context);
			int hostBits = Integer.reverseBytes(~dhcp.netmask);
			int network = Integer.reverseBytes(dhcp.ipAddress & dhcp.netmask);
			for (int host = 1; host < hostBits; host++) {
				int address = Integer.reverseBytes(network | host);
				if (address != dhcp.ipAddress) {
					list.add(toText(address));
				}
			}
		}
		return list.toArray(new String[0]);
	}

	private static DhcpInfo dhcp(Context context) throws IOException {
		DhcpInfo dhcp = wifi(context).getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0 || dhcp.netmask == 0) {
			throw new IOException("no DHCP address");
		}
		return dhcp;
	}

	private static String toText(int address) {
		return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
				+ ((address >>> 24) & 0xff);
	}
}
