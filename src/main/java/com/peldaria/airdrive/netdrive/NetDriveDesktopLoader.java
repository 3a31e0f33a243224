/*
 * Loads the saved desktop list off the main thread for the base loader, reading it from the shared
 * database helper each time loadInBackground runs. ALPHA_COMPARATOR orders desktops by name with a
 * Collator for the default locale, so the order follows locale rules rather than raw char codes.
 */
package com.peldaria.airdrive.netdrive;

import android.content.Context;
import android.os.Bundle;

import com.peldaria.airdrive.BDLoaderBase;
import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class NetDriveDesktopLoader extends BDLoaderBase<NetDriveDesktop> {
	private Context mContext = null;
	public static final Comparator<NetDriveDesktop> ALPHA_COMPARATOR = new Comparator<NetDriveDesktop>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(NetDriveDesktop object1, NetDriveDesktop object2) {
            return sCollator.compare(object1.name(), object2.name());
        }
	};
	
	public NetDriveDesktopLoader(Context context, Bundle args) {
		super(context, args);
		mContext = context;
	}

	@Override
	public List<NetDriveDesktop> loadInBackground() {
		// Get a handle to the database helper
		AirDriveDBHelper helper = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(mContext);
		// No sorting is applied here; ALPHA_COMPARATOR has to be applied separately if order
		// matters.
		return helper.getList();
	}
}
