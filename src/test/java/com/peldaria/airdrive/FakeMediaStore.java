package com.peldaria.airdrive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MediaStore's provider for tests: rows that a test adds under "images", "video" or "audio",
 * answered in the columns asked for, in the order added.
 */
public class FakeMediaStore extends ContentProvider {
	public static final Map<String, List<Object[]>> ROWS = new HashMap<String, List<Object[]>>();

	public static void add(String kind, Object... row) {
		ROWS.computeIfAbsent(kind, k -> new ArrayList<Object[]>()).add(row);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : ROWS.getOrDefault(uri.getPathSegments().get(1), new ArrayList<Object[]>())) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
