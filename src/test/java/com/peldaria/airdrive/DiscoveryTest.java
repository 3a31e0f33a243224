package com.peldaria.airdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.peldaria.airdrive.boot.BootUpReceiver;
import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.ftp.mediastore.AirDriveMediaStore;
import com.peldaria.airdrive.host.AppHost;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.receiver.ConnectivityReceiver;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.service.ServiceDiscoverer;
import com.peldaria.airdrive.service.ServiceFtpMedia;
import com.peldaria.airdrive.task.AsyncTaskTcpConnector;
import com.peldaria.airdrive.ui.ActivityMain;
import com.peldaria.airdrive.util.AirDriveCrypt;
import com.peldaria.airdrive.util.storage.BDStorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DesktopPeer;

/**
 * Discovery and the desktop link on loopback: the phone at 127.0.0.1/29 on SSID "loopback", the
 * desktop stand-in at 127.0.0.5.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private Rig rig;
	private DesktopPeer peer;
	/**
	 * Collects all the peer prints; peerSaw turns it into one string, so every check on it is a
	 * substring match over the whole log so far.
	 */
	private final ByteArrayOutputStream peerOut = new ByteArrayOutputStream();
	/**
	 * Read and written directly, both to seed known desktops and to check what discovery stored.
	 */
	private AirDriveDBHelper db;

	@Before
	public void setUp() throws Exception {
		rig = new Rig();
		// A /29 mask leaves hosts .1 to .6 between the network and broadcast addresses, so the
		// phone at .1, the desktop at .5 and the reply sender at .6 share one subnet.
		rig.os.joinWifi("127.0.0.1", "255.255.255.248", "loopback");
		db = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(rig.app);
	}

	@After
	public void tearDown() throws Exception {
		rig.stopAll();
		if (peer != null) {
			peer.stop();
		}
		// Set only by startRawDesktop; closing it also makes that accept loop end.
		if (raw != null) {
			raw.close();
		}
	}

	private void startPeer(String pcId) throws Exception {
		// The PrintStream autoflushes, so the peer's lines reach peerOut without waiting for a
		// buffer to fill.
		peer = new DesktopPeer("127.0.0.5", "Desk", pcId, new PrintStream(peerOut, true));
		peer.start();
	}

	private String peerSaw() {
		return new String(peerOut.toByteArray());
	}

	private ActivityMain startMain() {
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private String row(ActivityMain main, int page, int index) {
		ListView list = AppHost.listOfPage(main, page);
		// Asks the adapter for a fresh view (convertView null) each time, so the text reflects the
		// adapter's data at the moment of the call.
		return AppHost.row(list.getAdapter().getView(index, null, list));
	}

	private void storeAllowed(String pcId) {
		// Seeds pcId as allowed (allow 1) at the peer's address, port and SSID. Its name "Known"
		// differs from the peer's "Desk", which shows which name a row takes.
		db.addNetDriveDesktop(Rig.desktop("Known", pcId, "loopback", "127.0.0.5", DesktopPeer.LINK_PORT, 1));
	}

	@Test
	public void udpDiscoveryListsANewDesktopAndAllowHandsItTheFtpCredentials() throws Exception {
		shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("pref_key_device_name", "Test Phone").commit();
		startPeer("pc1");
		ActivityMain main = startMain();
		// The media server must be up before Allow is clicked, because the desktop's expected FTP
		// login targets this port.
		int port = rig.startMediaServer();
		rig.waitFor("the desktop in the database", 15000, () -> db.get("pc1") != null);
		NetDriveDesktop desk = db.get("pc1");
		assertEquals("Desk", desk.name());
		assertEquals("127.0.0.5", desk.ip());
		assertEquals(DesktopPeer.LINK_PORT, desk.port());
		assertEquals("loopback", desk.ssid());
		assertTrue(peerSaw().contains("\"device_name\":\"Test Phone\""));
		rig.waitFor("the new row", 3000, () -> AppHost.listOfPage(main, 0).getAdapter().getCount() == 1);
		// A desktop seen for the first time is listed as new, with Allow and Deny buttons.
		assertEquals("Desk  127.0.0.5  new [Allow] [Deny]", row(main, 0, 0));

		ListView list = AppHost.listOfPage(main, 0);
		// The click stores allow 1 synchronously, so it is checked at once; the link and FTP login
		// that follow are polled for.
		list.getAdapter().getView(0, null, list).findViewById(R.id.buttonAllow).performClick();
		assertEquals(1, db.get("pc1").allow());
		rig.waitFor("the desktop's FTP login", 20000,
				() -> peerSaw().contains("FTP root of 127.0.0.1:" + port + " as user0: Photo (Read Only)"));
		// The desktop must receive user0 with its current password, and the test0 account must
		// never reach it.
		assertTrue(peerSaw().contains("\"id\":\"user0\",\"password\":\"" + Rig.password("user0") + "\""));
		assertFalse(peerSaw().contains("test0"));
		rig.waitFor("the linked row", 3000, () -> row(main, 0, 0).equals("Desk  127.0.0.5  allowed, connected\n    READY"));

		// The desktop deletes a file: the row of its IP shows the log line.
		File file = new File(BDStorageUtil.getDownloadFolder(rig.app), "gone.txt");
		Files.write(file.toPath(), new byte[3]);
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port, java.net.InetAddress.getByName("127.0.0.5"), 0);
		assertTrue(ftp.login("user0", Rig.password("user0")));
		assertTrue(ftp.deleteFile("/[Internal]/download/gone.txt"));
		ftp.disconnect();
		rig.waitFor("the log line", 3000, () -> row(main, 0, 0).endsWith("\n    DELETE: gone.txt"));
		// Page 1 shows the same row as page 0 for a linked desktop.
		assertEquals(row(main, 0, 0), row(main, 1, 0));
	}

	@Test
	public void knownDesktopIsLinkedAtStartAndTheDialogDeniesAndDeletesIt() throws Exception {
		storeAllowed("pc1");
		startPeer("pc1");
		ActivityMain main = startMain();
		// Started services only run when the rig delivers them, so the link to the stored desktop
		// begins here.
		rig.os.runStartedServices();
		rig.waitFor("the link", 10000, () -> AsyncTaskTcpConnector.isConnected("pc1"));
		rig.waitFor("the connected reply", 10000, () -> peerSaw().contains("TCP from 127.0.0.1: allow"));

		// Item 1 is Deny. The stored allow drops to 0 and the open link closes at once, before any
		// wait.
		chooseInDialog(main, 1);
		assertEquals(0, db.get("pc1").allow());
		assertFalse(AsyncTaskTcpConnector.isConnected("pc1"));
		rig.waitFor("the desktop to see the link close", 5000, () -> peerSaw().contains("TCP link from 127.0.0.1 closed"));
		assertEquals("Known  127.0.0.5  denied", row(main, 0, 0));
		// A denied desktop leaves page 1 but stays listed on page 0.
		assertEquals(0, AppHost.listOfPage(main, 1).getAdapter().getCount());

		// Item 2 is Delete, which removes the desktop from both the database and the list.
		chooseInDialog(main, 2);
		assertNull(db.get("pc1"));
		assertEquals(0, AppHost.listOfPage(main, 0).getAdapter().getCount());
	}

	private void chooseInDialog(ActivityMain main, int which) throws Exception {
		ListView list = AppHost.listOfPage(main, 0);
		// The long click should show the edit dialog tagged with the desktop's name; stepping lets
		// the fragment transaction run before the lookup.
		list.getAdapter().getView(0, null, list).performLongClick();
		rig.os.step(50);
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(db.getList().get(0).name());
		// Clicking through the shadow fires the item listener. dismiss then closes the dialog, so
		// the next call finds a freshly shown one.
		shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(which);
		dialog.dismiss();
		rig.os.step(50);
	}

	@Test
	public void linkToAnAddressAnsweringWithAnotherPcIdIsDropped() throws Exception {
		// Same address but a different id: the phone must drop the link and never send allow to
		// pcB.
		storeAllowed("pcA");
		startPeer("pcB");
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("pref_key_device_name", "Link Phone").commit();
		BDServiceControl.startDiscoverer(rig.app);
		rig.os.runStartedServices();
		// The peer still gets a command from the phone, seen here as a nop, before the drop.
		rig.waitFor("the wrong desktop's reply", 10000, () -> peerSaw().contains("TCP from 127.0.0.1: {\"cmd\":\"nop\""));
		rig.waitFor("the link to drop", 10000, () -> peerSaw().contains("TCP link from 127.0.0.1 closed"));
		assertFalse(AsyncTaskTcpConnector.isConnected("pcA"));
		assertFalse(peerSaw().contains("allow"));
		assertTrue(peerSaw().contains("\"device_name\":\"Link Phone\""));
	}

	@Test
	public void discoveryRepliesAreCheckedAndKnownDesktopsUpdated() throws Exception {
		rig.startMediaServer();
		BDServiceControl.startDiscoverer(rig.app);
		rig.os.runStartedServices();
		// Created unbound so SO_REUSEADDR can be set before bind, letting this socket share the
		// discovery port.
		try (DatagramSocket udp = new DatagramSocket(null)) {
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(DesktopPeer.DISCOVERY_PORT));
			udp.setSoTimeout(10000);
			// Waits for the phone's discover and keeps its id and source address for the replies.
			JSONObject discover = receive(udp);
			String phone = discover.getString("airdrive_id");
			// Four replies go out: a bad signature, an invalid pc id, one addressed to another
			// phone, and one valid. Only pcA may be stored.
			reply(udp, found(phone, "pcBad", "Bad").put("signature", "0123"));
			reply(udp, found(phone, "bad-id!", "Invalid"));
			reply(udp, found("another-phone", "pcOther", "Other"));
			reply(udp, found(phone, "pcA", "A"));
			// pcA is sent last, so waiting for it gives the three earlier replies time to be
			// handled before they are checked as absent.
			rig.waitFor("pcA", 5000, () -> db.get("pcA") != null);
			assertNull(db.get("pcBad"));
			assertNull(db.get("bad-id!"));
			assertNull(db.get("pcOther"));

			// With this setting on, an unknown desktop must be ignored, while a known one is still
			// updated with its new name.
			PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("pref_key_do_not_add_more_devices", true).commit();
			// Waits for the next discover round, so the replies below answer it with the new
			// setting in force.
			receive(udp);
			reply(udp, found(phone, "pcB", "B"));
			reply(udp, found(phone, "pcA", "A2"));
			rig.waitFor("pcA renamed", 5000, () -> "A2".equals(db.get("pcA").name()));
			assertNull(db.get("pcB"));
			assertEquals(1, db.getList().size());
		}
	}

	/**
	 * Set by receive from the last discover packet and used by reply as the destination, so reply
	 * only works after a receive.
	 */
	private InetSocketAddress phoneSocket;

	private JSONObject receive(DatagramSocket udp) throws Exception {
		while (true) {
			// A fresh full-size buffer each loop, because receive shrinks the packet's length to
			// the datagram just read.
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			udp.receive(packet);
			// Payloads are AirDriveCrypt text; any packet whose cmd is not discover is skipped,
			// and the loop waits for the next.
			JSONObject msg = new JSONObject(new AirDriveCrypt().decrypt(new String(packet.getData(), 0, packet.getLength())));
			if ("discover".equals(msg.getString("cmd"))) {
				phoneSocket = (InetSocketAddress) packet.getSocketAddress();
				return msg;
			}
		}
	}

	private void reply(DatagramSocket udp, JSONObject msg) throws Exception {
		byte[] data = new AirDriveCrypt().encrypt(msg.toString()).getBytes();
		try (DatagramSocket from = new DatagramSocket(new InetSocketAddress("127.0.0.6", 0))) {
			from.send(new DatagramPacket(data, data.length, phoneSocket));
		}
	}

	private static JSONObject found(String phone, String pcId, String name) throws Exception {
		// The signature is the lowercase hex MD5 of the response value followed by the fixed text
		// netdrive_desktop; pcBad's reply overwrites it to test rejection.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update("nonce".getBytes());
		md5.update("netdrive_desktop".getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// The & 0xff widens the signed byte to 0..255 before formatting, so a byte of -102
			// prints as 9a; 16 bytes give 32 hex characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return new JSONObject().put("cmd", "found").put("airdrive_id", phone).put("response", "nonce")
				.put("signature", hex.toString()).put("pc_id", pcId).put("name", name).put("port", DesktopPeer.LINK_PORT);
	}

	@Test
	public void tcpScanStoresADesktopThatAnswersOnTheSubnet() throws Exception {
		// TCP scanning must be on for the discoverer to probe the subnet's addresses.
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("pref_key_tcp_scanning", true).commit();
		startPeer("pcT");
		BDServiceControl.startDiscoverer(rig.app);
		rig.os.runStartedServices();
		rig.waitFor("the scanned desktop", 10000, () -> db.get("pcT") != null);
		assertEquals("127.0.0.5", db.get("pcT").ip());
		// A desktop found by scanning is stored as new (allow -1) and not linked.
		assertEquals(-1, db.get("pcT").allow());
	}

	private ServerSocket raw;
	/**
	 * Volatile because the accept thread sets it and the test thread closes it.
	 */
	private volatile Socket rawLink;
	/**
	 * Written on the accept thread and read by waitFor on the test thread, so a concurrent list is
	 * used.
	 */
	private final List<String> rawCommands = new CopyOnWriteArrayList<String>();

	/**
	 * A desktop on 127.0.0.5 that answers each link's "connect" with a frame that does not decrypt,
	 * then with "connected" for pcId in pieces (two bytes of the length, the rest with half the
	 * payload, the other half), then notes each command it receives until the link closes.
	 */
	private void startRawDesktop(String pcId) throws Exception {
		raw = new ServerSocket(DesktopPeer.LINK_PORT, 5, InetAddress.getByName("127.0.0.5"));
		byte[] connected = new AirDriveCrypt().encrypt(new JSONObject().put("cmd", "connected").put("pc_id", pcId)
				.put("name", "Raw").put("port", DesktopPeer.LINK_PORT).toString()).getBytes();
		// A frame is a 4-byte big-endian length followed by the payload, the same layout
		// readCommand parses; ByteBuffer is big-endian by default.
		byte[] frame = ByteBuffer.allocate(4 + connected.length).putInt(connected.length).put(connected).array();
		// Example: a 100-byte payload gives half 54, so the pieces cover bytes 0-2, 2-54 and
		// 54-104.
		int half = 4 + connected.length / 2;
		new Thread(() -> {
			while (!raw.isClosed()) {
				try (Socket link = raw.accept()) {
					rawLink = link;
					link.setTcpNoDelay(true);
					DataInputStream in = new DataInputStream(link.getInputStream());
					OutputStream out = link.getOutputStream();
					rawCommands.add(readCommand(in));
					// A complete four-byte frame. The phone must drop it and still parse the next
					// one.
					out.write(new byte[] { 0, 0, 0, 4, 'A', 'A', 'A', 'A' });
					for (int[] piece : new int[][] { { 0, 2 }, { 2, half }, { half, frame.length } }) {
						out.write(frame, piece[0], piece[1] - piece[0]);
						out.flush();
						// The pause makes each piece arrive on its own, so the phone's reader has
						// to wait for a whole frame.
						Thread.sleep(300);
					}
					// Runs until readInt throws at end of stream. The resource block then closes
					// the link and the outer loop accepts again.
					while (true) {
						rawCommands.add(readCommand(in));
					}
				} catch (Exception e) {
					// the link or the desktop closed
				}
			}
		}).start();
	}

	private static String readCommand(DataInputStream in) throws Exception {
		// readInt and readFully block until the length and the whole payload arrive, which rejoins
		// split frames; a closed link ends this with EOFException.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new JSONObject(new AirDriveCrypt().decrypt(new String(data, "US-ASCII"))).getString("cmd");
	}

	@Test
	public void tcpScanReadsASplitReplyAfterOneThatDoesNotDecrypt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("pref_key_tcp_scanning", true).commit();
		startRawDesktop("pcS");
		BDServiceControl.startDiscoverer(rig.app);
		rig.os.runStartedServices();
		rig.waitFor("the scanned desktop", 10000, () -> db.get("pcS") != null);
	}

	@Test
	public void linkReadsASplitReplyAfterOneThatDoesNotDecryptAndEndsWhenTheDesktopCloses() throws Exception {
		storeAllowed("pcR");
		startRawDesktop("pcR");
		// The default handler is swapped so that any exception escaping the app's threads on close
		// is recorded; finally restores it for the other tests.
		Throwable[] uncaught = { null };
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		try {
			BDServiceControl.startDiscoverer(rig.app);
			rig.os.runStartedServices();
			rig.waitFor("the allow", 15000, () -> rawCommands.contains("allow"));
			// The desktop closes first; the phone's Receive Thread must then end without throwing.
			rawLink.close();
			rig.waitFor("the receive thread to end", 3000, () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(thread -> thread.getName().equals("Receive Thread")));
			assertNull(uncaught[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void destroyedDiscovererLetsGoOfItsReceiverAndThread() throws Exception {
		ServiceController<ServiceDiscoverer> controller = Robolectric.buildService(ServiceDiscoverer.class).create();
		// The looper's thread is captured before destroy, so it can be checked after the service
		// is gone.
		Thread thread = Rig.discovererLooper(controller.get()).getThread();
		long receivers = connectivityReceivers();
		controller.destroy();
		// Destroy must unregister exactly one ConnectivityReceiver.
		assertEquals(receivers - 1, connectivityReceivers());
		rig.waitFor("the handler thread to end", 3000, () -> !thread.isAlive());
	}

	private long connectivityReceivers() {
		return shadowOf(rig.app).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.getBroadcastReceiver() instanceof ConnectivityReceiver).count();
	}

	@Test
	public void ipAddressDialogProbesTheTypedAddressOnly() throws Exception {
		startPeer("pcM");
		ActivityMain main = startMain();
		for (String typed : new String[] { "", "127.0.0.9", "127.0.0.5" }) {
			shadowOf(main).clickMenuItem(R.id.action_add_netdrive);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(typed);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			rig.os.step(1000);
		}
		rig.waitFor("the typed desktop", 5000, () -> db.getList().size() == 1);
		assertEquals("127.0.0.5", db.get("pcM").ip());
		rig.waitFor("the new row", 3000, () -> AppHost.listOfPage(main, 0).getAdapter().getCount() == 1);
	}

	@Test
	public void wifiChangesStartAndStopServerAndDiscovery() throws Exception {
		startPeer("pcW");
		BDServiceControl.startDiscoverer(rig.app);
		rig.os.runStartedServices();
		// A link opened directly, so that losing Wi-Fi can be shown to close it.
		AsyncTaskTcpConnector.connect(rig.app, "pcW", "127.0.0.5", DesktopPeer.LINK_PORT);
		rig.waitFor("a link", 5000, () -> AsyncTaskTcpConnector.isConnected("pcW"));

		// The first announcement on Wi-Fi fills the root with four nodes and gives ServiceFtpMedia
		// command 3 and the discoverer its start command.
		rig.os.announceConnectivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, AirDriveMediaStore.INSTANCE.getRootNode().children.size());
		assertCommand(ServiceFtpMedia.class, 3);
		assertCommand(ServiceDiscoverer.class, ServiceDiscoverer.COMMAND_START_DISCOVERER);
		// A second identical announcement must start nothing more.
		rig.os.announceConnectivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(rig.app).getNextStartedService());

		// On leaving Wi-Fi, discovery is stopped, then ServiceFtpMedia gets command 2, and the
		// open link closes.
		rig.os.leaveWifi();
		rig.os.announceConnectivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertCommand(ServiceDiscoverer.class, ServiceDiscoverer.COMMAND_STOP_DISCOVERER);
		assertCommand(ServiceFtpMedia.class, 2);
		assertFalse(AsyncTaskTcpConnector.isConnected("pcW"));
		rig.waitFor("the desktop to see the link close", 5000, () -> peerSaw().contains("TCP link from 127.0.0.1 closed"));

		// With the server setting off, rejoining still rebuilds the four root nodes but starts no
		// service.
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("pref_key_server_on_off", false).commit();
		AirDriveMediaStore.INSTANCE.removeAll();
		rig.os.joinWifi("127.0.0.1", "255.255.255.248", "loopback");
		rig.os.announceConnectivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, AirDriveMediaStore.INSTANCE.getRootNode().children.size());
		assertNull(shadowOf(rig.app).getNextStartedService());

		// Boot still starts discovery even though the server setting is off.
		new BootUpReceiver().onReceive(rig.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertCommand(ServiceDiscoverer.class, ServiceDiscoverer.COMMAND_START_DISCOVERER);
	}

	private void assertCommand(Class<?> service, int command) {
		// getNextStartedService pops one intent from the queue, so successive calls check starts
		// in order and each only once.
		Intent intent = shadowOf(rig.app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		assertEquals(command, intent.getIntExtra("command", -1));
	}

	@Test
	public void stopCommandEndsTheUdpTask() throws Exception {
		// An array so the anonymous receiver can set it.
		boolean[] stopped = { false };
		LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stopped[0] = true;
			}
		}, new IntentFilter("com.peldaria.netdrive.DISCOVER_STOPPED"));
		BDServiceControl.startDiscoverer(rig.app);
		rig.os.runStartedServices();
		// Half a second of running with no stopped broadcast yet shows that the task stays alive
		// until told to stop.
		rig.os.step(500);
		assertFalse(stopped[0]);
		BDServiceControl.stopDiscoverer(rig.app);
		rig.waitFor("the UDP task to end", 8000, () -> stopped[0]);
	}
}
