package com.peldaria.airdrive;

public class BDConfig {
	public static String VERSION = "1.0";

	/**
	 * Uses the BDConst LOG_LEVEL scale, where 1 is LOG_LEVEL_DEBUG.
	 */
	public final static int LOG_LEVEL = 1;

	public final static boolean WAKE_LOCK = false;
	
	public static final boolean IGNORE_NO_WIFI = false;

}
