/*
 * Compile-time settings: a version string, the log level (debug) and two boolean switches, both
 * off.
 */
package com.peldaria.airdrive;

public class BDConfig {
	public static String VERSION = "1.0";

	public final static int LOG_LEVEL = BDConst.LOG_LEVEL_DEBUG;

	public final static boolean WAKE_LOCK = false;
	
	public static final boolean IGNORE_NO_WIFI = false;

}
