/*
 * Shared constants: log levels, ports, message keys and command names, folder names and paths,
 * discovery timings and broadcast action strings. The static final primitives and strings built
 * from literals are compile-time constants that Java copies into the classes using them, so after
 * changing one, recompile every class that refers to it.
 */
package com.peldaria.airdrive;

public class BDConst {
	//----------------------------------------------------------------------
	public static final int LOG_LEVEL_VERBOSE = 0;
	/**
	 * Levels rise with severity from verbose (0) to error (4), and NO_LOG (5) is above every
	 * level. BDConfig.LOG_LEVEL picks one of these.
	 */
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARN = 3;
	public static final int LOG_LEVEL_ERROR = 4;
	public static final int LOG_LEVEL_NO_LOG = 5;

	//----------------------------------------------------------------------
	public static final int NETDRIVE_PORT = 32564;
	/**
	 * -1 lies outside the TCP port range 0 to 65535, so it cannot clash with a real port.
	 */
	public static final int BAD_PORT = -1;
	
	//----------------------------------------------------------------------
	public static final String ID = "id";
	public static final String CMD = "cmd";
	public static final String IP = "ip";
	public static final String PC_ID = "pc_id";
	public static final String DEVICE_LABEL = "device_label";
	public static final String AIRDRIVE_ID = "airdrive_id";
	public static final String PATH = "path";
	public static final String TOTAL_SPACE = "total_space";
	public static final String FREE_SPACE = "free_space";
	public static final String PORT = "port";
	public static final String CHALLENGE = "challenge";
	public static final String SIGNATURE = "signature";
	public static final String DENY = "deny";
	public static final String ALLOW = "allow";
	public static final String PASSWORD = "password";
	public static final String USERS = "users";
	public static final String APPLICATION = "application";
	public static final String DEVICE_NAME = "device_name";
	
	//----------------------------------------------------------------------
	public static final String DISCOVER = "discover";
	public static final String CMD_NOP = "nop";
	
	//----------------------------------------------------------------------
	public static final String NETDRIVE_ANDROID = "netdrive_android";
	
	//----------------------------------------------------------------------
	public static final String DOWNLOAD_FOLDER_NAME = "download";
	public static final String DEVICE_FOLDER_NAME = "[device]";
	public static final String DATE_ORDER_FOLDER_NAME = "[date]";

	/**
	 * Built from the names above, giving "/[device]" and "/[Internal]/download"; editing a name
	 * changes these paths too.
	 */
	public static final String DEVICE_FOLDER_PATH = "/" + DEVICE_FOLDER_NAME;
	public static final String DOWNLOAD_FOLDER_PATH = "/[Internal]/" + DOWNLOAD_FOLDER_NAME;

	//----------------------------------------------------------------------
	public static final long DISCOVERY_MESSAGE_INTERVAL = 5100;
	public static final long DISCOVERY_MESSAGE_WAIT = 2000;
	public static final int DISCOVERY_WAIT_TIMEOUT_MS = 5000;
	
	//----------------------------------------------------------------------
	public static final String ACTION_NETDRIVE_CLIENT_UPDATE = "com.peldaria.netdrive.CLIENT_UPDATE";
	/**
	 * Every action shares the com.peldaria.netdrive prefix rather than the airdrive package name;
	 * STATUS_MSG and STATUS_MSG_V1 are separate actions.
	 */
	public static final String ACTION_NETDRIVE_FTP_STATUS_MSG = "com.peldaria.netdrive.STATUS_MSG";
	public static final String ACTION_NETDRIVE_FTP_STATUS_MSG_V1 = "com.peldaria.netdrive.STATUS_MSG_V1";	
	public static final String ACTION_NETDRIVE_DISCOVER_STARTED = "com.peldaria.netdrive.DISCOVER_STARTED";
	public static final String ACTION_NETDRIVE_DISCOVER_STOPPED = "com.peldaria.netdrive.DISCOVER_STOPPED";
	public static final String ACTION_NETDRIVE_FTP_STARTED = "com.peldaria.netdrive.FTP_STARTED";
	public static final String ACTION_NETDRIVE_FTP_STOPPED = "com.peldaria.netdrive.FTP_STOPPED";
	
 }
