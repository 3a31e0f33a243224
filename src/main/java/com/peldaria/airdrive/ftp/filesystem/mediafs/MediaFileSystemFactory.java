package com.peldaria.airdrive.ftp.filesystem.mediafs;

import com.peldaria.airdrive.ftp.filesystem.mediafs.impl.MediaFileSystemView;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

/**
 * Gives every FTP user a case-sensitive view of the media tree.
 */
public class MediaFileSystemFactory implements FileSystemFactory {

	@Override
	public FileSystemView createFileSystemView(User user) throws FtpException {
		return new MediaFileSystemView(user, false);
	}
}
