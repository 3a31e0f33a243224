/*
 * Process-wide singleton holding three lazily built helpers: a user manager for media FTP, a
 * separate user manager for native FTP, and a crypt helper. Each getter creates its object on the
 * first call and returns that same object afterwards, so all callers share its state.
 */
package com.peldaria.airdrive;

import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.util.AirDriveCrypt;

public enum AirDriveGlobal {
	INSTANCE;

	public static final int DEFAULT_FTP_PORT = 22221;

	private AirDriveUserManager mUserManagerForMediaFtp = null;

	private AirDriveUserManager mUserManagerForNativeFtp = null;
	
	private AirDriveCrypt mCrypt = null;
	
	public AirDriveUserManager getUserManager() {
		if( mUserManagerForMediaFtp == null ) {
			mUserManagerForMediaFtp = new AirDriveUserManager();
		}
		
		return mUserManagerForMediaFtp;
	}
	
	public AirDriveUserManager getNativeFtpUserManager() {
		if( mUserManagerForNativeFtp == null ) {
			mUserManagerForNativeFtp = new AirDriveUserManager();
		}
		
		return mUserManagerForNativeFtp;
	}
	
	public AirDriveCrypt getCrypt() {
		if( mCrypt == null ) {
			mCrypt = new AirDriveCrypt();
		}
		
		return mCrypt;
	}
}
