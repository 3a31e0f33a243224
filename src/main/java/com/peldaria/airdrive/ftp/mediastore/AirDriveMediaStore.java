/*
 * Owns one in-memory tree of media entries, rooted at a "/" node with no real path, plus helpers
 * that ask Android's media scanner to index files or delete their MediaStore rows. Readers empty
 * the tree with removeAll and refill it through getRootNode. updateDeviceFolder then adds or
 * removes the "[device]" node, which maps to the file system root, to match a shared preference.
 */
package com.peldaria.airdrive.ftp.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.peldaria.airdrive.util.BDLog;

import java.io.File;
import java.io.IOException;

public enum AirDriveMediaStore {
	INSTANCE;

	private static final String TAG = "AirDriveMedia";
	
	private AirDriveMedia root;
	private TreeNode<AirDriveMedia> rootNode;
	
	private AirDriveMediaStore() {
		BDLog.d(TAG, "AirDriveMedia()");
		root = new AirDriveMedia( "/", "/", null, true );
		rootNode = new TreeNode<AirDriveMedia>( root );
	}
	
	public TreeNode<AirDriveMedia> getRootNode() {
		return rootNode;
	}
	
	/**
	 * Only the root's children are dropped; rootNode itself is never reassigned, so references
	 * obtained from getRootNode stay valid after a clear.
	 */
	public void removeAll() {
		rootNode.children.clear();
	}
	
	
	public void scanFile(final Context context, String path, final boolean isDelete) {
		try {
			// The scan runs asynchronously. When isDelete is true, the callback deletes the
			// content row for the URI the scanner reports. A null uri skips the delete.
			MediaScannerConnection.scanFile(context, new String[] {path}, null, new MediaScannerConnection.OnScanCompletedListener() {

				@Override
				public void onScanCompleted(String path, Uri uri) {
					if (isDelete) {
						if (uri != null) {
							context.getContentResolver().delete(uri, null, null);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Asks the media scanner to scan the given file via a broadcast.
	public void addFileToMediaScanner(Context context, String aFilePath) {

		if (context == null || aFilePath == null)
			return;

		File file = new File(aFilePath);
		Uri contentUri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		context.sendBroadcast(scanFileIntent);	
	}

	
	public void addFileToMediaScanner(Context context, File file) {

		if (context == null || file == null)
			return;

		Uri contentUri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		context.sendBroadcast(scanFileIntent);	
	}

	
	/**
	 * Deletes MediaStore Files rows whose DATA column equals the file's canonical path. If no row
	 * matched and the absolute path differs, as with symbolic links or ".." segments, it retries
	 * with the absolute path. Returns true if either delete removed a row.
	 */
	public boolean deleteFileFromMediaStore(Context context, File file) {
		final ContentResolver resolver = context.getContentResolver();
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			// On failure both paths end up equal, so the retry below is skipped.
			canonicalPath = file.getAbsolutePath();
		}
		Uri uri = MediaStore.Files.getContentUri("external");
		final int result = resolver.delete(uri,
				MediaStore.Files.FileColumns.DATA + "=?", new String[] {
				canonicalPath
		});
		if (result == 0) {
			final String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath)) {
				return resolver.delete(uri,
						MediaStore.Files.FileColumns.DATA + "=?", new String[] {
						absolutePath
				}) > 0;
			}
		}
		return result != 0;
	}
	
	public void updateDeviceFolder(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// With the default false, the device folder stays hidden until the preference is set.
		boolean show_device_folder = pref.getBoolean("pref_key_show_device_folder", false);
		TreeNode<AirDriveMedia> deviceNode = lookUpFolder( rootNode, "[device]" );
		if( show_device_folder ) {
			if( deviceNode == null ) {
				rootNode.addChild(new AirDriveMedia("[device]", "/[device]", "/", true ));
			}
		} else {
			if( deviceNode != null ) {
				deviceNode.parent.children.remove( deviceNode );
			}
		}
	}
	
	/**
	 * Checks direct children only and returns the first whose name equals nodeName exactly, or
	 * null when none match.
	 */
	private TreeNode<AirDriveMedia> lookUpFolder( TreeNode<AirDriveMedia> parentNode, String nodeName ) {
		TreeNode<AirDriveMedia> childNode = null;
		for( TreeNode<AirDriveMedia> child : parentNode.children ) {
			if( child.data.name.equals( nodeName )) {
				childNode = child;
				break;
			}
		}
		return childNode;
	}
	
}
