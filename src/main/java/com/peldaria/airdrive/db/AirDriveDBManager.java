/*
 * Hands out one AirDriveDBHelper, built with the context given on the first call; contexts passed
 * later are ignored.
 */
package com.peldaria.airdrive.db;

import android.content.Context;

public enum AirDriveDBManager {

	INSTANCE;
	
	AirDriveDBHelper mHelper = null;
	
	public AirDriveDBHelper getNetDriveDBHelper( Context context ) {
		if( mHelper == null ) {
			mHelper = new AirDriveDBHelper( context );
		}
		
		return mHelper;
	}	
	
}
