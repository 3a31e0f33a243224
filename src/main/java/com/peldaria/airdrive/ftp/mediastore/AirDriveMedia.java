/*
 * Holds one node's data in the virtual media tree: display name, virtual path, optional real file
 * path, modification time and a directory flag.
 */
package com.peldaria.airdrive.ftp.mediastore;

import java.io.File;

public class AirDriveMedia {
	public String name;
	public String realPath;
	public String virtualPath;
	public long lastModified;
	private boolean isDirectory;
	
	public AirDriveMedia(String aName, String aVirtualPath, String aRealPath, boolean argIsDirectory) {
		name = aName;
		lastModified = 0;
		virtualPath = aVirtualPath;
		realPath = aRealPath;
		isDirectory = argIsDirectory;
	}
	
	/**
	 * Returns true when realPath names an existing directory on disk, also storing true in the
	 * flag; otherwise, including a null realPath, returns the flag given at construction.
	 */
	public boolean isDirectory() {
		boolean isDir = true;
		if( realPath != null ) {
			File f = new File( realPath );
			if( f.exists() && f.isDirectory() ) {
				isDirectory = true;
			} else {
				isDir = this.isDirectory;
			}
		} else {
			isDir = this.isDirectory;
		}
		return isDir;
	}
}
