/*
 * Tests the FTP services through the intents BDServiceControl sends, using a Rig whose
 * startMediaServer returns the port. setUp registers one local receiver for the started and
 * stopped actions, which appends each intent to broadcasts in arrival order. waitForBroadcast(n)
 * then polls for the n-th and returns it, so calls within one test pass rising counts. Tests also
 * inspect the user managers and notifications the services leave behind.
 */
package com.peldaria.airdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.service.ServiceFtp;
import com.peldaria.airdrive.service.ServiceFtpNative;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The FTP servers driven by the intents the app sends, as the OS delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
	private Rig rig;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		rig = new Rig();
		IntentFilter filter = new IntentFilter("com.peldaria.netdrive.FTP_STARTED");
		filter.addAction("com.peldaria.netdrive.FTP_STOPPED");
		LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		rig.stopAll();
	}

	private Intent waitForBroadcast(int count) throws InterruptedException {
		rig.waitFor(count + " FTP broadcasts", 5000, () -> broadcasts.size() >= count);
		// The count is 1-based: waitForBroadcast(3) waits for three broadcasts and returns
		// broadcasts.get(2).
		return broadcasts.get(count - 1);
	}

	private NotificationManager notifications() {
		return (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void restartStatusStopAndSessionClosedCommands() throws Exception {
		int port = rig.startMediaServer();
		AirDriveUserManager users = AirDriveGlobal.INSTANCE.getUserManager();
		// Starting the media server creates exactly test0 and user0; sorting makes the check
		// independent of order.
		assertEquals(Arrays.asList("test0", "user0"), sorted(users.getAllUserNames()));
		Intent started = waitForBroadcast(1);
		assertEquals("com.peldaria.netdrive.FTP_STARTED", started.getAction());
		assertEquals(port, started.getIntExtra("port", -1));
		assertEquals("AirDrive Server started",
				shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
		FTPClient ftp = Rig.login(port, "user0", Rig.password("user0"));
		assertNotNull(ftp);
		ftp.disconnect();

		// A status request only repeats the current state as a new broadcast.
		BDServiceControl.requestStatusFtpServer(rig.app);
		assertEquals("com.peldaria.netdrive.FTP_STARTED", waitForBroadcast(2).getAction());

		String firstPassword = Rig.password("user0");
		BDServiceControl.stopFtpServer(rig.app);
		assertEquals("com.peldaria.netdrive.FTP_STOPPED", waitForBroadcast(3).getAction());
		// Stopping sets the state to 0, removes every user and cancels notification 0.
		assertEquals(0, BDServiceControl.getFtpServerState());
		assertEquals(0, users.getAllUserNames().length);
		assertNull(shadowOf(notifications()).getNotification(0));
		BDServiceControl.requestStatusFtpServer(rig.app);
		assertEquals("com.peldaria.netdrive.FTP_STOPPED", waitForBroadcast(4).getAction());

		rig.startMediaServer();
		// A restart generates fresh passwords, so user0's must differ from the earlier one.
		assertNotEquals(firstPassword, Rig.password("user0"));
		BDServiceControl.notifySessionClosed(rig.app);
		rig.os.step(100);
		// A closed session leaves the server up: the state reads 1, not the 0 seen after a stop.
		assertEquals(1, BDServiceControl.getFtpServerState());
	}

	@Test
	public void noNotificationWhenTheSettingIsOff() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
				.putBoolean("pref_key_statusbar_notification", false).commit();
		rig.startMediaServer();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void loginRules() throws Exception {
		int port = rig.startMediaServer();
		// A wrong password, an unknown user and an anonymous login each yield null.
		assertNull(Rig.login(port, "user0", "wrong"));
		assertNull(Rig.login(port, "nobody", Rig.password("user0")));
		assertNull(Rig.login(port, "anonymous", "guest@example"));
		FTPClient first = Rig.login(port, "user0", Rig.password("user0"));
		// Two sessions of one user at once are both accepted and usable.
		FTPClient second = Rig.login(port, "user0", Rig.password("user0"));
		assertNotNull(first);
		assertNotNull(second);
		assertNotNull(second.listNames("/"));
		first.disconnect();
		second.disconnect();
	}

	@Test
	public void nativeServerServesEachStoragePathWithItsOwnUsers() throws Exception {
		rig.startMediaServer();
		String mediaPassword = Rig.password("user0");
		File home = Environment.getExternalStorageDirectory();
		Files.write(new File(home, "native.txt").toPath(), "native".getBytes());

		Intent start = new Intent(rig.app, ServiceFtpNative.class).putExtra("command", ServiceFtp.COMMAND_START_FTP_SERVER);
		rig.app.startService(start);
		AirDriveUserManager nativeUsers = AirDriveGlobal.INSTANCE.getNativeFtpUserManager();
		// Polls for both conditions, because the native server starts asynchronously on port 22223
		// with its own user manager.
		rig.waitFor("native FTP server", 10000, () -> nativeUsers.doesExist("user0") && BDServiceControl.getPort() == 22223);
		assertEquals(home.getPath(), nativeUsers.getUserByName("user0").getHomeDirectory());
		assertArrayEquals(new String[] { "test0", "user0" }, sorted(nativeUsers.getAllUserNames()).toArray());
		// Starting the native server leaves the media server's user0 password unchanged.
		assertEquals(mediaPassword, Rig.password("user0"));

		FTPClient ftp = Rig.login(22223, "user0", nativeUsers.getUserByName("user0").getPassword());
		assertTrue(Arrays.asList(ftp.listNames()).contains("native.txt"));
		ftp.disconnect();

		rig.app.startService(new Intent(rig.app, ServiceFtpNative.class).putExtra("command", ServiceFtp.COMMAND_STOP_FTP_SERVER));
		// Stopping the native server removes only its own users; the media user0 keeps its
		// password.
		rig.waitFor("native users to go", 5000, () -> nativeUsers.getAllUserNames().length == 0);
		assertEquals(mediaPassword, Rig.password("user0"));
		assertFalse(nativeUsers.doesExist("test0"));
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		// A null comparator sorts in natural order.
		list.sort(null);
		return list;
	}
}
