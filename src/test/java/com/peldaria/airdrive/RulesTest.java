/*
 * Checks the Wi-Fi address rules of BDNetworkUtil against the host PhoneOs's Wi-Fi state, and the
 * rules of the desktop store in AirDriveDBHelper. Each test starts from a fresh Rig, which drops
 * the cached database helper.
 */
package com.peldaria.airdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.util.network.BDNetworkUtil;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under discovery: the Wi-Fi addresses, and the desktop store.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Rig rig;

	@Before
	public void setUp() throws Exception {
		rig = new Rig();
	}

	@Test
	public void addressesComeFromTheWifiAndNoneWithoutIt() throws Exception {
		rig.os.joinWifi("127.0.0.3", "255.255.255.248", "loopback");
		assertEquals("loopback", BDNetworkUtil.getWiFiSSID(rig.app));
		assertEquals("127.0.0.3", BDNetworkUtil.getWifiAddress(rig.app));
		assertEquals("127.0.0.7", BDNetworkUtil.getBroadcastAddress(rig.app).getHostAddress());
		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.4", "127.0.0.5", "127.0.0.6" },
				BDNetworkUtil.getCandidateAddress(rig.app));

		rig.os.leaveWifi();
		assertNull(BDNetworkUtil.getWiFiSSID(rig.app));
		// Without Wi-Fi there is no SSID and there are no candidates.
		assertEquals(0, BDNetworkUtil.getCandidateAddress(rig.app).length);
	}

	@Test
	public void noBroadcastAddressWithoutDhcp() throws Exception {
		try {
			// With no Wi-Fi joined there is no DHCP info, and the call throws IOException instead
			// of returning an address.
			BDNetworkUtil.getBroadcastAddress(rig.app);
			fail("a broadcast address with no DHCP info");
		} catch (IOException expected) {
			// nothing is sent
		}
	}

	@Test
	public void desktopStoreKeepsOneRowPerIdAndTheUsersChoice() {
		AirDriveDBHelper db = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(rig.app);
		db.addNetDriveDesktop(Rig.desktop("One", "pc1", "home", "127.0.0.9", 0, -1));
		db.allow("pc1");
		// Adding an existing id keeps the stored row and returns it under its first name.
		assertEquals("One", db.addNetDriveDesktop(Rig.desktop("Again", "pc1", "home", "127.0.0.9", 0, -1)).name());
		// An update changes the name and the SSID but keeps the allow choice of 1, even though the
		// new values carry -1.
		db.updateNetDriveDesktop(Rig.desktop("Renamed", "pc1", "office", "127.0.0.9", 0, -1));
		db.addNetDriveDesktop(Rig.desktop("Two", "pc2", "home", "127.0.0.9", 0, -1));

		assertEquals(2, db.getList().size());
		NetDriveDesktop one = db.get("pc1");
		assertEquals("Renamed", one.name());
		assertEquals("office", one.ssid());
		assertEquals(1, one.allow());
		assertEquals(1, db.getList(1).size());
		assertEquals(1, db.getListWithSsid("home").size());

		db.deny("pc1");
		assertEquals(0, db.getList(1).size());
		db.delete("pc1");
		// Deleting an unknown id does nothing.
		db.delete("unknown");
		assertNull(db.get("pc1"));
		assertEquals(1, db.getList(0).size());
	}
}
