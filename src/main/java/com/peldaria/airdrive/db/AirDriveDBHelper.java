/*
 * Stores discovered desktops in one SQLite table and keeps an in-memory list mirroring it.
 * getList() reloads the list from the table. indexOf() finds an entry by unique id and loads the
 * list first when it is empty. The add, update, allow, deny and delete methods use that index to
 * change the list entry and the row together. getList(int) and get(String) read the table directly
 * and return new objects that are not linked to the list.
 */
package com.peldaria.airdrive.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.util.BDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AirDriveDBHelper extends SQLiteOpenHelper {

	private static final String TAG = AirDriveDBHelper.class.getSimpleName();
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops the
	 * table, so every stored desktop is lost.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "netdrive.db";

	private static final String NETDRIVE_TABLE_NAME = "netdrive";

	/**
	 * unique_id is declared unique, so a second insert with the same id throws; addNetDriveDesktop
	 * checks the list first and catches that exception.
	 */
	private static final String NETDRIVE_TABLE_CREATE = "create table " + NETDRIVE_TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
			+ "unique_id TEXT unique, build_number INTEGER, "
			+ "ignore INTEGER, auto_connect INTEGER, "
			+ "ssid TEXT, ip TEXT, allow INTEGER, "
			+ "last_update INTEGER, port INTEGER" + ")";

	private static final String NETDRIVE_TABLE_DROP = "drop table if exists " + NETDRIVE_TABLE_NAME;

	/**
	 * Cache in the same order as getList's query (allow desc, name). Positions returned by indexOf
	 * refer to this list, not to row ids, and stay valid only until the list is cleared or an
	 * entry is removed.
	 */
	private List<NetDriveDesktop> mList = new ArrayList<NetDriveDesktop>();

	public AirDriveDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NETDRIVE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old and new version numbers are ignored: any upgrade discards all rows and recreates
		// an empty table.
		BDLog.w(TAG, "database upgrade");

		try {
			db.execSQL(NETDRIVE_TABLE_DROP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		db.execSQL(NETDRIVE_TABLE_CREATE);

	}

	public synchronized List<NetDriveDesktop> getList() {
		Cursor cursor;
		// The cursor reads below use these column positions, 0 for name through 9 for port, so the
		// select list and the reads must change together.
		String sql = "select name, unique_id, build_number, ignore, auto_connect, ssid, ip, allow, last_update,port"
				+ " from " + NETDRIVE_TABLE_NAME
				+ " order by allow desc, name ";

		cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor != null) {
			// Cleared before refilling so the cache holds exactly the current rows; the same list
			// object is returned, so callers see later changes made through this helper.
			mList.clear();

			while (cursor.moveToNext()) {
				HashMap<String, Object> values = new HashMap<String, Object>();

				values.put("name", cursor.getString(0));
				values.put("unique_id", cursor.getString(1));
				values.put("build_number", cursor.getInt(2));
				values.put("ignore", cursor.getInt(3));
				values.put("auto_connect", cursor.getInt(4));
				values.put("ssid", cursor.getString(5));
				values.put("ip", cursor.getString(6));
				values.put("allow", cursor.getInt(7));
				values.put("last_update", cursor.getLong(8));
				values.put("port", cursor.getInt(9));

				NetDriveDesktop n = new NetDriveDesktop(values);
				mList.add(n);
				BDLog.i(TAG, "From DB " + n );
			}

			cursor.close();
		}

		return mList;
	}
	
	/**
	 * Section 1 returns only rows with allow = 1, and any other value returns every row. The
	 * result is a new list whose entries are separate from the cache, so changing them reaches
	 * neither the cache nor the table.
	 */
	public synchronized List<NetDriveDesktop> getList( int section ) {
		BDLog.v( TAG, "getList() for section " + section );

		List<NetDriveDesktop> list = new ArrayList<NetDriveDesktop>();
		
		String sql = "select name, unique_id, build_number, ignore, auto_connect, ssid, ip, allow, last_update,port"
		 + " from " + NETDRIVE_TABLE_NAME;
		
		if( section == 1 ) {
			//Top section: only allowed desktops.
			sql += " where allow = 1";
		}
		
		sql += " order by allow desc, name";	
		
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);

		if (cursor != null) {		
			while (cursor.moveToNext()) {
				HashMap<String, Object> values = new HashMap<String, Object>();

				values.put("name", cursor.getString(0));
				values.put("unique_id", cursor.getString(1));
				values.put("build_number", cursor.getInt(2));
				values.put("ignore", cursor.getInt(3));
				values.put("auto_connect", cursor.getInt(4));
				values.put("ssid", cursor.getString(5));
				values.put("ip", cursor.getString(6));
				values.put("allow", cursor.getInt(7));
				values.put("last_update", cursor.getLong(8));
				values.put("port", cursor.getInt(9));

				NetDriveDesktop n = new NetDriveDesktop(values);
				BDLog.v( TAG, "getList() add item for section " + section );
				list.add(n);
				
			}

			cursor.close();
		}
		
		return list;
		
	}

	public synchronized NetDriveDesktop get(String pcId) {		
		Cursor cursor;

		String sql = "select name, unique_id, build_number, ignore, auto_connect, ssid, ip, allow, last_update,port"
				+ " from " + NETDRIVE_TABLE_NAME + " where unique_id = ?";

		NetDriveDesktop n = null;
		// String.valueOf on a null String gives the text "null", so a null pcId looks up a row
		// whose id is that text rather than failing.
		cursor = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(pcId) });
		if (cursor != null) {		
			// Only the first row is read, since the unique constraint on unique_id allows at most
			// one match. With no match the result stays null.
			if (cursor.moveToNext()) {
				HashMap<String, Object> values = new HashMap<String, Object>();

				values.put("name", cursor.getString(0));
				values.put("unique_id", cursor.getString(1));
				values.put("build_number", cursor.getInt(2));
				values.put("ignore", cursor.getInt(3));
				values.put("auto_connect", cursor.getInt(4));
				values.put("ssid", cursor.getString(5));
				values.put("ip", cursor.getString(6));
				values.put("allow", cursor.getInt(7));
				values.put("last_update", cursor.getLong(8));
				values.put("port", cursor.getInt(9));

				n = new NetDriveDesktop(values);
			}

			cursor.close();
		}
		
		return n;
	}

	/**
	 * Linear scan of the cache. An empty cache triggers getList(), so on an empty table every call
	 * queries the database again. Returns -1 when no entry matches.
	 */
	public int indexOf(String uniqueId) {
		int found_idx = -1;

		if (mList == null || mList.size() == 0) {
			getList();
		}

		for (int i = 0; i < mList.size(); i++) {
			NetDriveDesktop n = mList.get(i);

			if (n.uniqueId().contentEquals(uniqueId)) {
				BDLog.v(TAG, "Netdrive found with same unique id: " + n.uniqueId());
				found_idx = i;
				break;
			}
		}

		return found_idx;
	}

	/**
	 * For a known id, returns the cached entry unchanged and does not write to it. Otherwise
	 * inserts the row and returns the argument. Returns null for a null argument or a failed insert.
	 */
	public synchronized NetDriveDesktop addNetDriveDesktop(NetDriveDesktop aNetdrive) {
		NetDriveDesktop desktop = null;

		if (aNetdrive == null) {
			BDLog.e(TAG, "Invalid argument: netdrive is null");
		} else {
			// The lookup also fills the cache from the table when it is empty, so a stored id is
			// found even before any getList() call.
			int idx = indexOf(aNetdrive.uniqueId());

			if (idx > -1) {
				BDLog.v(TAG, "Already exists Netdrive data with unique id: " + aNetdrive.uniqueId());
				desktop = mList.get(idx);
			} else {
				BDLog.i(TAG, "Add New Netdrive data with unique id: " + aNetdrive.uniqueId());

				SQLiteDatabase db = getWritableDatabase();

				try {
					String sql = "insert into " + NETDRIVE_TABLE_NAME + " (name, "
							+ "unique_id, build_number, "
							+ "ignore, auto_connect, ssid"
							+ ", ip, allow, "
							+ "last_update, port" +
							") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					db.execSQL(
							sql,
							new Object[] { aNetdrive.name(), aNetdrive.uniqueId(), aNetdrive.buildNumber(),
									aNetdrive.ignore(), aNetdrive.autoConnect(), aNetdrive.ssid(), aNetdrive.ip(),
									aNetdrive.allow(), aNetdrive.lastUpdate(), aNetdrive.port() });

					// Cached only once the row is stored.
					mList.add(aNetdrive);
					desktop = aNetdrive;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		return desktop;
	}

	/**
	 * Copies name, build number, SSID, IP, last update and port onto both the cached entry and the
	 * row. ignore, auto_connect and allow keep their stored values. Returns the cached entry, or
	 * null when the id is unknown or the update fails.
	 */
	public synchronized NetDriveDesktop updateNetDriveDesktop(NetDriveDesktop aNetdrive) {
		NetDriveDesktop nd = null;

		if (aNetdrive == null) {
			BDLog.e(TAG, "Invalid argument: netdrive is null");
		} else {
			// A desktop that is in neither the cache nor the table is not inserted here; the
			// method logs it and returns null.
			int found_idx = indexOf(aNetdrive.uniqueId());

			if (found_idx > -1) {
				BDLog.v(TAG, "Update Netdrive data with unique id: " + aNetdrive.uniqueId());

				SQLiteDatabase db = getWritableDatabase();

				try {
					String sql = "update " + NETDRIVE_TABLE_NAME + " set" + " " + "name=?" + ", "
							+ "build_number=?" + ", " + "ssid=?" + ", "
							+ "ip=?" + ", " + "last_update=?" + "," + " port=?"
							+ " where unique_id=?";

					db.execSQL(
							sql,
							new Object[] { aNetdrive.name(), aNetdrive.buildNumber(), aNetdrive.ssid(), aNetdrive.ip(),
									aNetdrive.lastUpdate(), aNetdrive.port(), aNetdrive.uniqueId() });					
					// The cached entry changes only once the row has.
					nd = mList.get(found_idx);
					nd.setName(aNetdrive.name());
					nd.setBuildNumber(aNetdrive.buildNumber());
					nd.setSsid(aNetdrive.ssid());
					nd.setIp(aNetdrive.ip());
					nd.setLastUpdate(aNetdrive.lastUpdate());
					nd.setPort(aNetdrive.port());
				} catch (Exception e) {
					BDLog.e(TAG, "Failed to update netdrive");
				}
			} else {
				BDLog.e(TAG, "Netdrive not found: " + aNetdrive.uniqueId());
			}
		}

		return nd;
	}

	/**
	 * Deletes by the argument's unique id through delete(); a null argument does nothing.
	 */
	public synchronized void delNetDriveDesktop(NetDriveDesktop argNetdrive) {
		BDLog.v(TAG, "delNetDriveDesktop");
		if (argNetdrive != null) {
			BDLog.v(TAG, "argNetdrive.unique_id: " + argNetdrive.uniqueId());
			delete(argNetdrive.uniqueId());
		}
	}
	
	/**
	 * Sets the cached entry's allow to 1 and then writes the row; an unknown id changes nothing.
	 * deny below does the same with 0.
	 */
	public synchronized void allow(String uniqueId) {
		BDLog.v(TAG, "allow " + uniqueId);
		int found_idx = indexOf(uniqueId);

		if (found_idx != -1) {
			mList.get(found_idx).setAllow(1);

			SQLiteDatabase db = getWritableDatabase();
			String sql = "update " + NETDRIVE_TABLE_NAME + " set allow"
					+ "=1" + " where unique_id=?";

			db.execSQL(sql, new Object[] { uniqueId });
		}
	}

	public synchronized void deny(String uniqueId) {
		BDLog.v(TAG, "deny " + uniqueId);
		int found_idx = indexOf(uniqueId);

		if (found_idx != -1) {
			mList.get(found_idx).setAllow(0);

			SQLiteDatabase db = getWritableDatabase();
			String sql = "update " + NETDRIVE_TABLE_NAME + " set allow" 
					+ "=0" + " where unique_id=?";
			
			db.execSQL(sql, new Object[] { uniqueId });
		}
	}

	/**
	 * Removes the cache entry before the row; an exception from the delete statement is only
	 * printed, and the entry stays removed from the cache.
	 */
	public synchronized void delete(String uniqueId) {
		int found_idx = indexOf(uniqueId);

		if (found_idx != -1) {
			if (found_idx > -1) {
				BDLog.v(TAG, "found at " + found_idx);
				mList.remove(found_idx);

				SQLiteDatabase db = getWritableDatabase();

				try {
					String sql = "delete from " + NETDRIVE_TABLE_NAME + " where unique_id=?";

					db.execSQL(sql, new Object[] { uniqueId });
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Fills the cache first when it is empty, then returns a new list holding the cached entries
	 * (the same objects) whose SSID equals the argument exactly. A non-empty cache is not
	 * reloaded, so this reads the cache as last loaded or changed.
	 */
	public synchronized ArrayList<NetDriveDesktop> getListWithSsid(String ssid) {
		if (mList.size() == 0) {
			getList();
		}

		BDLog.v(TAG, "getListWithSsid(): mList size is " + mList.size());

		ArrayList<NetDriveDesktop> list = new ArrayList<NetDriveDesktop>();
		for (NetDriveDesktop nd : mList) {
			BDLog.v(TAG, "getListWithSsid(): nd.ssid is " + nd.ssid());
			if (nd.ssid().equals(ssid)) {
				list.add(nd);
			}
		}

		return list;
	}

}
