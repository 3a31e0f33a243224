/*
 * Rebuilds the shared media tree from Android's MediaStore and the device's storage volumes.
 * listMedia clears the tree and adds fixed top-level folders plus one per removable volume. Only
 * when both storage permissions are granted does it fill the Photo, Video and Music folders by
 * querying images, videos and audio. Each list method walks a cursor sorted by its grouping column
 * and starts a new folder whenever that column changes from the previous row. Images are also
 * filed under per-day folders. Every media entry keeps the _data file path as its real path.
 */
package com.peldaria.airdrive.ftp.mediastore;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.storage.BDStorageInfo;
import com.peldaria.airdrive.util.storage.BDStorageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MediaStoreReader {

	private static final String TAG = MediaStoreReader.class.getSimpleName();

	/**
	 * Synchronized on this reader instance, so two refreshes through it cannot interleave their
	 * clearing and adding on the shared tree.
	 */
	public synchronized void listMedia(Context aContext) {
		long start = System.currentTimeMillis();
		// Clearing first makes each call a full rebuild instead of appending duplicate top-level
		// folders.
		AirDriveMediaStore.INSTANCE.removeAll();

		TreeNode<AirDriveMedia> rootNode = AirDriveMediaStore.INSTANCE.getRootNode();
		// These three folders have a null real path, so they count as directories only through
		// their flag.
		TreeNode<AirDriveMedia> imageNode = rootNode.addChild(new AirDriveMedia("Photo (Read Only)", "/Photo (Read Only)", null, true));
		TreeNode<AirDriveMedia> videoNode = rootNode.addChild(new AirDriveMedia("Video (Read Only)", "/Video (Read Only)", null, true));
		TreeNode<AirDriveMedia> audioNode = rootNode.addChild(new AirDriveMedia("Music (Read Only)", "/Music (Read Only)", null, true));

		// Creates the download folder if it is missing, so the [Internal]/download entry points at
		// a directory.
		String downloadFolderPath = checkDownloadFolder(aContext);
		TreeNode<AirDriveMedia> internalNode = rootNode.addChild(new AirDriveMedia("[Internal]", "/[Internal]", null, true));
		internalNode.addChild(new AirDriveMedia("download", "/[Internal]/download", downloadFolderPath, true ));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( aContext );
		boolean show_device_folder = pref.getBoolean("pref_key_show_device_folder", false);
		if( show_device_folder ) {
			rootNode.addChild(new AirDriveMedia("[device]", "/[device]", "/", true ));
		}
		
		List<BDStorageInfo> storages = BDStorageUtil.getStorageInfo();
		// Only non-internal volumes get a folder, named after the last segment of their path in
		// brackets; e.g. /storage/sdcard1 becomes [sdcard1].
		for (BDStorageInfo storage : storages) {
			if (!storage.internal) {
				File pathFile = new File( storage.path );
				String name = pathFile.getName();
				String path = pathFile.getAbsolutePath();
				
				rootNode.addChild(new AirDriveMedia("[" + name + "]", "/[" + name + "]", path, true ));
			}
		}

	    // Both read and write grants are needed; without them the three media folders are left
	    // empty.
	    if ((ContextCompat.checkSelfPermission(aContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
		    (ContextCompat.checkSelfPermission(aContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {	

		    listImages(aContext, imageNode);
			listVideos(aContext, videoNode);
			listAudios(aContext, audioNode);	// requires READ_EXTERNAL_STORAGE permission
	    }
		long end = System.currentTimeMillis();
		Log.i("Diff", String.valueOf(end - start));
	}
	
	/**
	 * Returns the download folder's absolute path after trying to create it and its parents. A
	 * false result from mkdirs is ignored and an exception is only printed, so the path is
	 * returned either way.
	 */
	private String checkDownloadFolder(Context aContext) {
		String path = BDStorageUtil.getDownloadFolder(aContext).getAbsolutePath();
		try {
			File file = new File(path);
			if( !file.exists() ) {
				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return path;
	}
	
	public void listImages(Context context, TreeNode<AirDriveMedia> parentNode) {
		String columns[] = new String[] { "_id", "bucket_display_name", "datetaken", "_display_name", "_data" };
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The sort by bucket name is what lets the loop create one folder per bucket just by
		// watching for a change in name.
		Cursor cur = context.getContentResolver().query(images, columns, "", null, "bucket_display_name" );

		if (cur != null) {
			Log.i("ListingImages", "image query count=" + cur.getCount());
			
    		// The [date] folder sits beside the bucket folders and regroups the same images by the
    		// day they were taken.
    		TreeNode<AirDriveMedia> nodeByDate = parentNode.addChild(new AirDriveMedia("[date]", parentNode.data.virtualPath + "/[date]", null, true ));
    		// Uses the device's default time zone, so a day folder depends on the zone; e.g.
    		// datetaken 86400000 gives 1970-01-02 in UTC.
    		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    		// Day folders are found through this map, so images from one day share a folder in any
    		// cursor order, unlike bucket folders.
    		HashMap<String, TreeNode<AirDriveMedia>> dateMap = new HashMap<String, TreeNode<AirDriveMedia>>();
    		
			if (cur.moveToFirst()) {
				String bucket;
				String name;
				String data; 
				TreeNode<AirDriveMedia> targetNode = null;
				
				String lastBucketName = null;
				int bucketColumn = cur.getColumnIndex("bucket_display_name");
				int dateColumn = cur.getColumnIndex( "datetaken" );
 		        int nameColumn = cur.getColumnIndex( "_display_name" );
 		        int dataColumn = cur.getColumnIndex("_data");
 		        
				do {
					bucket = cur.getString( bucketColumn );
					// Sanitized names become path segments; rows whose bucket is null are skipped
					// entirely.
					bucket = removeInvalidCharacters(bucket);
					if( bucket != null ) {
						name = cur.getString( nameColumn );
						data = cur.getString( dataColumn);
						
						long longDate = cur.getLong( dateColumn );
						BDLog.v(TAG, "Date " + longDate);
						String shortDate = dayFormat.format( new Date( longDate ));

						TreeNode<AirDriveMedia> dateNode = null;
						if( dateMap.containsKey( shortDate )) {
							dateNode = dateMap.get( shortDate );
						} else {
							dateNode = nodeByDate.addChild(new AirDriveMedia( shortDate, nodeByDate.data.virtualPath + "/" + shortDate, null, true ));
							// lastModified starts at 0, so this stores the date of the image that
							// created the folder; later images of that day leave it unchanged.
							if( longDate > dateNode.data.lastModified ) {
								dateNode.data.lastModified = longDate;
							}
							dateMap.put( shortDate, dateNode );
						}	
						// Each image is added twice, here under its day and below under its
						// bucket, and both entries point to the same file.
						dateNode.addChild(new AirDriveMedia( name, dateNode.data.virtualPath + "/" + name, data, false ));
						
						// A folder starts only when the sanitized name differs from the previous
						// row's: rows A, A, B give folders A and B, relying on the cursor's sort
						// order.
						if (lastBucketName == null || !bucket.contentEquals(lastBucketName)) {
							targetNode = parentNode.addChild(new AirDriveMedia(bucket, parentNode.data.virtualPath + "/" + bucket, null, true ));
							if( longDate > targetNode.data.lastModified ) {
								targetNode.data.lastModified = longDate;
							}
							lastBucketName = bucket;
						}

						// By this point a folder exists, since the first row with a non-null
						// bucket always starts one.
						if (targetNode != null) {
							targetNode.addChild(new AirDriveMedia( name, targetNode.data.virtualPath + "/" + name, data, false));
						}
					}
				} while (cur.moveToNext());
			}

			cur.close();
		}
	}
	
	public void listVideos(Context context, TreeNode<AirDriveMedia> parentNode) {
		String columns[] = new String[] { "_id", "bucket_display_name", "datetaken", "_display_name", "_data" };
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cur = context.getContentResolver().query(videos, columns, "", null, "bucket_display_name" );

		if (cur != null) {
			Log.i("ListingVideos", "video query count=" + cur.getCount());
			
			if (cur.moveToFirst()) {
				String bucket;
				String name;
				String data; 
				TreeNode<AirDriveMedia> targetNode = null;
				String lastBucketName = null;
				int bucketColumn = cur.getColumnIndex("bucket_display_name");
				int dateColumn = cur.getColumnIndex( "datetaken" );
 		        int nameColumn = cur.getColumnIndex( "_display_name" );
 		        int dataColumn = cur.getColumnIndex("_data");
 		        
				do {
					bucket = cur.getString( bucketColumn );
					bucket = removeInvalidCharacters(bucket);
					if( bucket != null ) {
						name = cur.getString( nameColumn );
						data = cur.getString( dataColumn );
						
						long longDate = cur.getLong( dateColumn );

						if (lastBucketName == null || !bucket.contentEquals(lastBucketName)) {
							targetNode = parentNode.addChild(new AirDriveMedia(bucket, parentNode.data.virtualPath + "/" + bucket, null, true ));
							if( longDate > targetNode.data.lastModified ) {
								targetNode.data.lastModified = longDate;
							}
							lastBucketName = bucket;
						}

						if (targetNode != null) {
							// The entry is named from the last segment of the file path, while its
							// virtual path uses the display name, so the two can differ.
							String fileName = getName(data);
							targetNode.addChild(new AirDriveMedia( fileName, targetNode.data.virtualPath + "/" + name, data, false ));
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
	}

	public void listAudios(Context context, TreeNode<AirDriveMedia> parentNode) {
		// Groups tracks by album instead of bucket and takes the folder date from date_added.
		String columns[] = new String[] { "_id", "album", "date_added", "_display_name", "_data" };
		Uri audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cur = context.getContentResolver().query(audios, columns, "", null, "album" );

		if (cur != null) {
			Log.i("ListingAudios", "audio query count=" + cur.getCount());
			
			if (cur.moveToFirst()) {
				String bucket;
				String name;
				String data;
				TreeNode<AirDriveMedia> targetNode = null;
				String lastBucketName = null;
				int bucketColumn = cur.getColumnIndex("album");
				int dateColumn = cur.getColumnIndex( "date_added" );
 		        int nameColumn = cur.getColumnIndex( "_display_name" );
 		        int dataColumn = cur.getColumnIndex("_data");
 		        
				do {
					bucket = cur.getString( bucketColumn );
					bucket = removeInvalidCharacters(bucket);
					if( bucket != null ) {
						name = cur.getString( nameColumn );
						data = cur.getString( dataColumn );
	
						long longDate = cur.getLong( dateColumn );
						
						if (lastBucketName == null || !bucket.contentEquals(lastBucketName)) {
							targetNode = parentNode.addChild(new AirDriveMedia( bucket, parentNode.data.virtualPath + "/" + bucket, null, true ));
							if( longDate > targetNode.data.lastModified ) {
								targetNode.data.lastModified = longDate;
							}
							lastBucketName = bucket;
						}
	
						if (targetNode != null) {
							String fileName = getName(data);
							targetNode.addChild(new AirDriveMedia( fileName, targetNode.data.virtualPath + "/" + name, data, false ));
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
	}

	/**
	 * Appends two spaces per level, e.g. depth 3 gives six spaces; zero or a negative depth gives
	 * an empty string.
	 */
	private static String createIndent(int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	/**
	 * Returns the last path segment, ignoring one trailing slash: "/sdcard/DCIM/a.mp4" gives
	 * "a.mp4", "/a/b/" gives "b", and "/" stays "/". An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getName(String fileName) {
		String shortName;

		if (fileName.equals("/")) {
			shortName = "/";
		} else {
			shortName = fileName;

			// trim off trailing '/' if any
			int filelen = fileName.length();
			if (shortName.charAt(filelen - 1) == '/') {
				shortName = shortName.substring(0, filelen - 1);
			}

			int slash = shortName.lastIndexOf('/');
			if (slash != -1) {
				shortName = shortName.substring(slash + 1);
			}
		}
		return shortName;
	}

	/**
	 * Replace characters that are not allowed in file names with '_'
	 * 
	 * @param str
	 *            String to clean up, may be null
	 * @return The string with : \ / * " ? | &lt; &gt; replaced by '_',
	 *         or null if str is null
	 */
	private String removeInvalidCharacters(String str) {
		if( str == null ) {
			return null;
		} else {
		    // Four backslashes in the Java literal become one escaped backslash inside the regex
		    // character class.
		    return str.replaceAll("[:\\\\/*\"?|<>]", "_");
		}
	}

}
