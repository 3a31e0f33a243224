/*
 * Holds one desktop record built from a key-to-value map. Each field is read through a typed
 * lookup that falls back to a default when its key is absent. The constructor fills every field
 * once, and afterwards each field is read and written only through its own getter and setter, with
 * no checks on the values set. A present key must hold the exact boxed type its lookup casts to:
 * String, Integer or Long. toString prints only the name, unique id, port and allow fields.
 */
package com.peldaria.airdrive.netdrive;

import java.util.HashMap;

public class NetDriveDesktop {
	private static final String TAG = NetDriveDesktop.class.getSimpleName();
	private String 	mName;
	private String 	mUniqueId;
	private int    	mBuildNumber;
	private int    	mIgnore;
	private int    	mAutoConnect;
	private String 	mSSID;
	private String 	mIp;
	private int    	mAllow; // 1: allowed
	private long 	mLastUpdate;
	private int 	mPort;
	
	public NetDriveDesktop(HashMap<String, Object> values) {
		mName = getWithDefault(values, "name", null);
		mUniqueId = getWithDefault(values, "unique_id", null);
		mBuildNumber = getWithDefault(values, "build_number", 0);
		mIgnore = getWithDefault(values, "ignore", 0);
		mAutoConnect = getWithDefault(values, "auto_connect", 0);
		mSSID =  getWithDefault(values, "ssid", null);
		mIp = getWithDefault(values, "ip", "0.0.0.0");
		mAllow = getWithDefault(values, "allow", 0);
		// last_update must be boxed as a Long: a value 5 stored as Integer throws
		// ClassCastException, while 5L works.
		mLastUpdate = getWithDefault(values, "last_update", 0L);
		mPort = getWithDefault(values, "port", 0);
	}
	
	/**
	 * The three overloads differ only in the default's type, so the literal passed as the default
	 * selects which cast runs: null picks String, 0 picks int, 0L picks long.
	 */
	private String getWithDefault(HashMap<String, Object> values, String aKey,String aDefaultValue){
		if ( values.containsKey(aKey) ) {
			return (String) values.get(aKey);
		}
		return aDefaultValue;
	}
	
	private int getWithDefault(HashMap<String, Object> values, String aKey,int aDefaultValue){
		if ( values.containsKey(aKey)) {
			return ((Integer) values.get(aKey)).intValue();
		}
		return aDefaultValue;
	}
	
	private long getWithDefault(HashMap<String, Object> values, String aKey,long aDefaultValue){
		if ( values.containsKey(aKey) ) {
			return ((Long) values.get(aKey)).longValue();
		}
		return aDefaultValue;
	}
	
	public String name() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String uniqueId() {
		return mUniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.mUniqueId = uniqueId;
	}

	public int buildNumber() {
		return mBuildNumber;
	}

	public void setBuildNumber(int aBuildNumber) {
		this.mBuildNumber = aBuildNumber;
	}

	public int ignore() {
		return mIgnore;
	}

	public void setIgnore(int ignore) {
		this.mIgnore = ignore;
	}

	public int autoConnect() {
		return mAutoConnect;
	}

	public void setAutoConnect(int autoConnect) {
		this.mAutoConnect = autoConnect;
	}

	public String ssid() {
		return mSSID;
	}

	public void setSsid(String ssid) {
		this.mSSID = ssid;
	}

	public String ip() {
		return mIp;
	}

	public void setIp(String ip) {
		this.mIp = ip;
	}

	public int allow() {
		return mAllow;
	}

	public void setAllow(int allow) {
		this.mAllow = allow;
	}

	public long lastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.mLastUpdate = lastUpdate;
	}

	public int port() {
		return mPort;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	@Override
	public String toString() {
		return  "NetDrive\n\tName: " + mName
			  + "\n\tUniqueId: " + mUniqueId
			  + "\n\tPort: " + mPort
			  + "\n\tAllow: "+ mAllow;
	}
}
