/*
 * Holds a keyed message together with the time in milliseconds when it was last set; setMsg
 * replaces the text and refreshes that time.
 */
package com.peldaria.airdrive.ftp;

public class FtpLog {
	String key;
	String msg;
	long time;

	public FtpLog(String key, String msg) {
		this.key = key;
		this.msg = msg;
		this.time = System.currentTimeMillis();

	}

	public String getKey() {
		return this.key;
	}

	public String getMsg() {
		return this.msg;
	}

	public long getTime() {
		return this.time;
	}

	public void setMsg(String msg) {
		this.msg = msg;
		this.time = System.currentTimeMillis();
	}
}
