package com.peldaria.airdrive.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN for the phone's MediaStore provider (authority "media"), which Robolectric lacks: rows
 * added under "images", "video" or "audio" in the columns that the app asks for (_id, bucket or
 * album, date, _display_name, _data), answered in the order added or sorted by the column that a
 * query's sort order names. The start fills it from a folder of media files; tests add rows.
 */
public class FakeMediaStore extends ContentProvider {
	public static final Map<String, List<Object[]>> ROWS = new HashMap<String, List<Object[]>>();
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm");
	private static final List<String> AUDIOS = Arrays.asList("mp3", "m4a", "ogg", "wav", "flac");

	public static void add(String kind, Object... row) {
		ROWS.computeIfAbsent(kind, k -> new ArrayList<Object[]>()).add(row);
	}

	/**
	 * Adds each media file under dir as a phone's media scanner would: images and videos with
	 * their folder as bucket and the time taken in milliseconds, audio with its folder as album
	 * and the time added in seconds.
	 */
	public static void fill(File dir) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		int id = 0;
		for (Path path : files) {
			File file = path.toFile().getAbsoluteFile();
			String name = file.getName();
			String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			String folder = file.getParentFile().getName();
			if (IMAGES.contains(type)) {
				add("images", ++id, folder, file.lastModified(), name, file.getPath());
			} else if (VIDEOS.contains(type)) {
				add("video", ++id, folder, file.lastModified(), name, file.getPath());
			} else if (AUDIOS.contains(type)) {
				add("audio", ++id, folder, file.lastModified() / 1000, name, file.getPath());
			}
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<Object[]> rows = new ArrayList<Object[]>(ROWS.getOrDefault(uri.getPathSegments().get(1), new ArrayList<Object[]>()));
		int by = sortOrder == null ? -1 : Arrays.asList(projection).indexOf(sortOrder);
		if (by >= 0) {
			rows.sort(Comparator.comparing(row -> String.valueOf(row[by])));
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : rows) {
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
