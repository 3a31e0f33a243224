/*
 * Serves seeded media and real folders through the media FTP server and checks them with an Apache
 * Commons Net FTPClient connected over loopback. setUp writes three real files under external
 * storage and registers matching MediaStore rows in FakeMediaStore. It lists them into
 * AirDriveMediaStore and only then starts the server and logs in as user0, so the server sees a
 * filled tree. The tests then walk, download, upload and change files, comparing the FTP replies
 * with the files on disk. tearDown closes the client before Rig stops the server.
 */
package com.peldaria.airdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.peldaria.airdrive.ftp.mediastore.MediaStoreReader;
import com.peldaria.airdrive.host.FakeMediaStore;
import com.peldaria.airdrive.util.BDUtilBroadcast;
import com.peldaria.airdrive.util.storage.BDStorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The media FTP server's tree, as a desktop's FTP client sees it: media rows of the MediaStore and
 * real folders, read and changed over FTP.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFtpTest {
	/**
	 * A fixed capture time in epoch milliseconds, so the date folder's name is predictable.
	 */
	private static final long TAKEN = 1700000000000L;
	private Rig rig;
	private FTPClient ftp;
	private File photo;
	private File video;
	private File song;

	@Before
	public void setUp() throws Exception {
		rig = new Rig();
		// Granted before listing so the media query and file access can go through.
		shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File storage = Environment.getExternalStorageDirectory();
		photo = write(new File(storage, "DCIM/Camera/a.jpg"), 3000);
		video = write(new File(storage, "Movies/v.mp4"), 5000);
		song = write(new File(storage, "Music/s.mp3"), 700);
		FakeMediaStore.ROWS.clear();
		FakeMediaStore.add("images", 1, "Camera", TAKEN, "a.jpg", photo.getPath());
		FakeMediaStore.add("video", 2, "Movies", TAKEN, "v.mp4", video.getPath());
		// The audio row carries the same instant divided by 1000, that is in seconds, unlike the
		// image and video rows.
		FakeMediaStore.add("audio", 3, "Album", TAKEN / 1000, "s.mp3", song.getPath());
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		new MediaStoreReader().listMedia(rig.app);
		ftp = Rig.login(rig.startMediaServer(), "user0", Rig.password("user0"));
		// Binary mode keeps the bytes unchanged, so downloads can be compared byte for byte.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	@After
	public void tearDown() throws Exception {
		ftp.disconnect();
		rig.stopAll();
	}

	/**
	 * Writes size bytes of a pattern that depends on both the index and the size, so files of
	 * different sizes differ. For size 700 the first byte is (byte) 700, which is 188 unsigned.
	 */
	private static File write(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + size);
		}
		Files.write(file.toPath(), data);
		return file;
	}

	private byte[] download(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fails with the server's last reply in the message when the transfer is refused.
		assertTrue(path + ": " + ftp.getReplyString(), ftp.retrieveFile(path, out));
		return out.toByteArray();
	}

	private List<String> names(String path) throws Exception {
		return Arrays.asList(ftp.listNames(path));
	}

	@Test
	public void rootListsTheMediaTreesAndInternal() throws Exception {
		// The three media trees are read-only, and [Internal] leads to a real download folder.
		assertEquals(Arrays.asList("Photo (Read Only)", "Video (Read Only)", "Music (Read Only)", "[Internal]"),
				names("/"));
		assertTrue(ftp.changeWorkingDirectory("/[Internal]"));
		assertEquals(Arrays.asList("download"), names("."));
		assertFalse(ftp.changeWorkingDirectory("/Nowhere"));
		// Dot and dot-dot segments are resolved, ending in the download folder.
		assertTrue(ftp.changeWorkingDirectory("download/../download/."));
		assertEquals("/[Internal]/download", ftp.printWorkingDirectory());
		assertTrue(ftp.changeWorkingDirectory(".."));
		assertEquals("/[Internal]", ftp.printWorkingDirectory());
		// A tilde goes back to the root.
		assertTrue(ftp.changeWorkingDirectory("~"));
		assertEquals("/", ftp.printWorkingDirectory());
		// A file cannot be entered as a directory.
		assertFalse(ftp.changeWorkingDirectory("/Photo (Read Only)/Camera/a.jpg"));
	}

	@Test
	public void mediaFilesDownloadByteForByteAndAMissingFileIsRefused() throws Exception {
		// The expected date folder name is formatted in the JVM's default time zone.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(TAKEN));
		byte[] photoBytes = Files.readAllBytes(photo.toPath());
		assertArrayEquals(photoBytes, download("/Photo (Read Only)/Camera/a.jpg"));
		// The same photo can also be reached through the [date] tree.
		assertArrayEquals(photoBytes, download("/Photo (Read Only)/[date]/" + day + "/a.jpg"));
		assertArrayEquals(Files.readAllBytes(video.toPath()), download("/Video (Read Only)/Movies/v.mp4"));
		assertArrayEquals(Files.readAllBytes(song.toPath()), download("/Music (Read Only)/Album/s.mp3"));

		// A missing file and an unknown root entry both get reply 550 and leave the listing
		// unchanged.
		assertFalse(ftp.retrieveFile("/Photo (Read Only)/Camera/missing.jpg", new ByteArrayOutputStream()));
		assertEquals(550, ftp.getReplyCode());
		assertEquals(Arrays.asList("a.jpg"), names("/Photo (Read Only)/Camera"));
		assertFalse(ftp.retrieveFile("/desktop.ini", new ByteArrayOutputStream()));
		assertEquals(550, ftp.getReplyCode());
	}

	@Test
	public void deviceFolderIsInTheRootWhenTheSettingIsOn() throws Exception {
		// The setting is read while listing, so the media is listed again after it is set.
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("pref_key_show_device_folder", true).commit();
		new MediaStoreReader().listMedia(rig.app);
		assertTrue(names("/").contains("[device]"));
	}

	@Test
	public void realFolderTakesUploadAppendMkdirRenameAndDelete() throws Exception {
		List<Intent> status = new ArrayList<Intent>();
		// Rig clears the broadcast context, so it is set again here for the server's status lines
		// to be sent.
		BDUtilBroadcast.setContext(rig.app);
		LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				status.add(intent);
			}
		}, new IntentFilter("com.peldaria.netdrive.STATUS_MSG_V1"));
		// Clears the scan paths saved by earlier tests.
		ShadowMediaScannerConnection.reset();
		File download = BDStorageUtil.getDownloadFolder(rig.app);

		assertTrue(ftp.changeWorkingDirectory("/[Internal]/download"));
		// Store, append, mkdir and rename all run in the download folder, and the file ends up
		// holding both writes.
		assertTrue(ftp.storeFile("new.txt", new ByteArrayInputStream("hello".getBytes())));
		assertTrue(ftp.appendFile("new.txt", new ByteArrayInputStream(" world".getBytes())));
		assertTrue(ftp.makeDirectory("sub"));
		assertTrue(ftp.rename("new.txt", "renamed.txt"));
		assertEquals("hello world", new String(Files.readAllBytes(new File(download, "renamed.txt").toPath())));
		assertTrue(new File(download, "sub").isDirectory());
		assertFalse(new File(download, "new.txt").exists());
		assertEquals(Arrays.asList("renamed.txt", "sub"), sorted(names(".")));

		assertTrue(ftp.deleteFile("renamed.txt"));
		assertFalse(new File(download, "renamed.txt").exists());
		assertEquals(Arrays.asList("sub"), names("."));

		String renamed = new File(download, "renamed.txt").getAbsolutePath();
		// Both the uploaded name and the renamed name were handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
				Arrays.asList(new File(download, "new.txt").getAbsolutePath(), renamed)));
		// The status broadcast is polled for. The first one received names the DELETE command, the
		// file and the client's address.
		rig.waitFor("the delete's status line", 2000, () -> !status.isEmpty());
		Bundle arg = status.get(0).getBundleExtra("ARG");
		assertEquals("DELETE", arg.getString("COMMAND"));
		assertEquals("renamed.txt", arg.getString("FILENAME"));
		assertEquals("127.0.0.1", arg.getString("IP"));
	}

	@Test
	public void aNestedPathDoesNotTakeTheNameOfAFileInTheFolder() throws Exception {
		File download = BDStorageUtil.getDownloadFolder(rig.app);
		// The sizes 10 and 20 tell which file was served for each path.
		write(new File(download, "deep/x.bin"), 10);
		write(new File(download, "x.bin"), 20);
		assertEquals(10, download("/[Internal]/download/deep/x.bin").length);
		assertEquals(20, download("/[Internal]/download/x.bin").length);
	}

	private static List<String> sorted(List<String> names) {
		List<String> list = new ArrayList<String>(names);
		// Sorts in natural order, since the test does not rely on the listing's order.
		list.sort(null);
		return list;
	}

	@Test
	public void readOnlyTreesRefuseEveryChange() throws Exception {
		byte[] before = Files.readAllBytes(photo.toPath());
		// Every change to a read-only tree fails, as does removing the download folder, and the
		// files on disk stay as they were.
		assertFalse(ftp.storeFile("/Photo (Read Only)/Camera/b.jpg", new ByteArrayInputStream(new byte[10])));
		assertFalse(ftp.deleteFile("/Photo (Read Only)/Camera/a.jpg"));
		assertFalse(ftp.rename("/Photo (Read Only)/Camera/a.jpg", "/Photo (Read Only)/Camera/c.jpg"));
		assertFalse(ftp.makeDirectory("/Music (Read Only)/new"));
		assertFalse(ftp.removeDirectory("/[Internal]/download"));
		assertArrayEquals(before, Files.readAllBytes(photo.toPath()));
		assertEquals(Arrays.asList("a.jpg"), Arrays.asList(photo.getParentFile().list()));
		assertEquals(Arrays.asList("a.jpg"), names("/Photo (Read Only)/Camera"));
	}
}
