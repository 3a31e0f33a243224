/*
 * Drives the main and settings activities under Robolectric the way a user would: it launches
 * them, reads views, clicks dialog buttons and flips preferences. It then checks the screens, the
 * shared preferences, the media tree and the desktop store. Each test gets a fresh Rig in setUp,
 * which clears the app's process-wide singletons, and tearDown stops any server or discovery the
 * test started. Timed behaviour goes through Rig.waitFor, which polls a condition and steps the
 * host PhoneOs 50 ms per round until the condition holds or the deadline fails the test. Desktops
 * are seeded straight into the database before the activity starts, so its lists load them.
 */
package com.peldaria.airdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.ftp.mediastore.AirDriveMedia;
import com.peldaria.airdrive.ftp.mediastore.AirDriveMediaStore;
import com.peldaria.airdrive.ftp.mediastore.MediaStoreReader;
import com.peldaria.airdrive.ftp.mediastore.TreeNode;
import com.peldaria.airdrive.host.AppHost;
import com.peldaria.airdrive.host.FakeMediaStore;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.netdrive.NetDriveDesktopLoader;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.ui.ActivityMain;
import com.peldaria.airdrive.ui.ActivitySettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * What the main screen and the settings screen offer, used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Rig rig;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Rebuilt before every test so no singleton state carries over from one test into the
		// next.
		rig = new Rig();
		// The screens keep the device name and the server switch in the default shared
		// preferences, so the tests read and write them there directly.
		prefs = PreferenceManager.getDefaultSharedPreferences(rig.app);
	}

	@After
	public void tearDown() throws Exception {
		rig.stopAll();
	}

	/**
	 * Launches ActivityMain through create, start and resume, then lets the main looper run 100 ms
	 * of posted work so that views filled after setup are in place before a test reads them.
	 */
	private ActivityMain startMain() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return main;
	}

	@Test
	public void firstStartAsksForTheDeviceNameOnce() throws Exception {
		// The controller is kept so this first activity can be torn down before the second launch.
		ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
		DialogFragment dialog = (DialogFragment) first.get().getFragmentManager().findFragmentByTag("device_name");
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		EditText input = (EditText) shadowOf(alert).getView();
		// The device-name dialog comes pre-filled with the device's model name.
		assertEquals(Build.MODEL, input.getText().toString());
		input.setText("My Phone");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the click run, so the name is saved before the preference is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("My Phone", prefs.getString("pref_key_device_name", null));

		first.pause().stop().destroy();
		// A second launch after the name has been saved must not show the dialog again.
		ActivityMain second = startMain();
		assertNull(second.getFragmentManager().findFragmentByTag("device_name"));
	}

	@Test
	public void storageLineAndBarFollowTheSpaceLeft() throws Exception {
		// With the shadow's 4096-byte blocks, 1,000,000 blocks make 4.096 GB and 50,000 free
		// blocks make 0.2048 GB. That leaves 5% free, so the used bar gets weight 95 and the free
		// bar weight 5.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 50000, 50000);
		ActivityMain main = startMain();
		assertEquals("0.2 GB of 4.1 GB free", ((TextView) main.findViewById(R.id.textViewUsage1)).getText().toString());
		TextView used = (TextView) main.findViewById(R.id.textViewUsed1);
		assertEquals(95f, ((LinearLayout.LayoutParams) used.getLayoutParams()).weight, 0f);
		assertEquals(5f, ((LinearLayout.LayoutParams) main.findViewById(R.id.textViewFree1).getLayoutParams()).weight, 0f);
		assertEquals(0xffe16a65, ((ColorDrawable) used.getBackground()).getColor());

		// Ten times the free blocks, 500,000 × 4096 bytes, is about 2.0 GB. The screen only shows
		// the new value after its next refresh, which the test waits up to 12 s for.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		rig.waitFor("the next refresh", 12000,
				() -> ((TextView) main.findViewById(R.id.textViewUsage1)).getText().toString().equals("2.0 GB of 4.1 GB free"));
		// With half the space free, the used bar takes a different background colour than it had
		// at 5% free.
		assertEquals(0xff65ca49, ((ColorDrawable) used.getBackground()).getColor());
	}

	@Test
	public void serverStatusTextFollowsTheServer() throws Exception {
		ActivityMain main = startMain();
		// The status text is looked up from the window's decor view rather than from the
		// activity's content view.
		TextView status = (TextView) main.getWindow().getDecorView().findViewById(R.id.textViewServerStatusOnMenu);
		rig.startMediaServer();
		// The uptime reads as two-digit hours, minutes and seconds.
		rig.waitFor("uptime", 3000, () -> status.getText().toString().matches("Server uptime \\d\\d:\\d\\d:\\d\\d"));
		BDServiceControl.stopFtpServer(rig.app);
		rig.waitFor("stopped", 5000, () -> status.getText().toString().equals("Server stopped"));
		// Turning the server switch off and asking for the status again moves the text from
		// stopped to disabled.
		prefs.edit().putBoolean("pref_key_server_on_off", false).commit();
		BDServiceControl.requestStatusFtpServer(rig.app);
		rig.waitFor("disabled", 5000, () -> status.getText().toString().equals("Server disabled"));
	}

	@Test
	public void mediaPermissionIsAskedAndAGrantListsTheMedia() throws Exception {
		// FakeMediaStore keeps its rows in a static list, so rows from earlier tests are cleared
		// first. Then one image row in a Camera bucket is added and the provider is registered
		// under the media authority.
		FakeMediaStore.ROWS.clear();
		FakeMediaStore.add("images", 1, "Camera", 0L, "a.jpg", "/nowhere/a.jpg");
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		ActivityMain main = startMain();
		// Without a grant, launching the screen asks for read access to external storage.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		// The same request code is handed back in both results; a denial is answered with a toast.
		main.onRequestPermissionsResult(4601, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Storage Access Denied", ShadowToast.getTextOfLatestToast());

		// The shadow grant must come first so that the media query made on the granted result can
		// read the provider.
		shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(4601, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		TreeNode<AirDriveMedia> root = AirDriveMediaStore.INSTANCE.getRootNode();
		// Once listed, the root holds four children, with the Camera bucket under the first one.
		rig.waitFor("the media listing", 5000, () -> root.children.size() == 4 && !root.children.get(0).children.isEmpty());
		assertTrue(names(root.children.get(0)).contains("Camera"));
	}

	@Test
	public void explanationComesFirstWhenAndroidAsksForOne() throws Exception {
		// Android is made to ask for an explanation, so the screen must show its own dialog before
		// any permission request.
		shadowOf(rig.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		// Marks the device name as already set so the first-start name dialog does not compete
		// with the explanation dialog.
		prefs.edit().putBoolean("key_device_name_unset", false).commit();
		ActivityMain main = startMain();
		assertNull(shadowOf(main).getLastRequestedPermission());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow access external storage?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The permission request is made only after the positive button is clicked and the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
	}

	/**
	 * Collects the display names of a node's direct children, in their stored order.
	 */
	private static List<String> names(TreeNode<AirDriveMedia> node) {
		List<String> names = new ArrayList<String>();
		for (TreeNode<AirDriveMedia> child : node.children) {
			names.add(child.data.name);
		}
		return names;
	}

	@Test
	public void settingsShowTheDeviceFolderAndTurnTheServerOffAndOn() throws Exception {
		// Reads the media rows into AirDriveMediaStore first, so the root node exists for the
		// device-folder toggle to change.
		new MediaStoreReader().listMedia(rig.app);
		rig.startMediaServer();
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		TreeNode<AirDriveMedia> root = AirDriveMediaStore.INSTANCE.getRootNode();

		((CheckBoxPreference) fragment.findPreference("pref_key_show_device_folder")).setChecked(true);
		// Checking the preference adds the [device] node to the root at once, with no wait needed.
		assertTrue(names(root).contains("[device]"));
		((CheckBoxPreference) fragment.findPreference("pref_key_show_device_folder")).setChecked(false);
		assertTrue(!names(root).contains("[device]"));

		((CheckBoxPreference) fragment.findPreference("pref_key_server_on_off")).setChecked(false);
		// Rig treats state 0 as stopped and state 1 as running.
		rig.waitFor("the server to stop", 5000, () -> BDServiceControl.getFtpServerState() == 0);
		((CheckBoxPreference) fragment.findPreference("pref_key_server_on_off")).setChecked(true);
		rig.waitFor("the server to start", 5000, () -> BDServiceControl.getFtpServerState() == 1);
	}

	private void store(String name, String pcId, int allow) {
		AirDriveDBManager.INSTANCE.getNetDriveDBHelper(rig.app).addNetDriveDesktop(Rig.desktop(name, pcId, "elsewhere", "127.0.0.9", 0, allow));
	}

	/**
	 * Renders each row of one page's list into text through AppHost.row. Passing no view to reuse
	 * builds a fresh view for every row.
	 */
	private static List<String> rows(ActivityMain main, int page) {
		ListView list = AppHost.listOfPage(main, page);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(AppHost.row(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	@Test
	public void tabsListAllOrAllowedDesktopsAndFollowTheirPages() throws Exception {
		// The desktops are stored out of order so that the list's own sorting shows.
		store("Cuckoo", "pcC", -1);
		store("Apple", "pcA", 0);
		store("Banana", "pcB", 1);
		store("Date", "pcD", 1);
		ActivityMain main = startMain();
		List<String> all = rows(main, 0);
		// Page 0 lists all four desktops: the allowed ones first by name, then the denied one,
		// then the new one. Page 1 lists only the allowed ones.
		assertEquals(4, all.size());
		assertTrue(all.get(0).startsWith("Banana  127.0.0.9  allowed"));
		assertTrue(all.get(1).startsWith("Date  127.0.0.9  allowed"));
		assertTrue(all.get(2).startsWith("Apple  127.0.0.9  denied"));
		assertTrue(all.get(3).startsWith("Cuckoo  127.0.0.9  new"));
		assertEquals(all.subList(0, 2), rows(main, 1));

		ActionBar bar = main.getActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Paging and tab selection stay in step in both directions.
		pager.setCurrentItem(1);
		assertEquals(1, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(0));
		assertEquals(0, pager.getCurrentItem());

		ListView list = AppHost.listOfPage(main, 0);
		// A long click on the new desktop's row opens a dialog tagged and titled with its name;
		// stepping the host lets the dialog appear.
		list.getAdapter().getView(3, null, list).performLongClick();
		rig.os.step(50);
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("Cuckoo");
		assertEquals("Cuckoo", shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString());
		// Choosing the first item marks the desktop allowed in the database, after which the
		// allowed page grows to three rows.
		shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(0);
		AirDriveDBHelper db = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(rig.app);
		assertEquals(1, db.get("pcC").allow());
		rig.os.step(50);
		assertEquals(3, rows(main, 1).size());
	}

	@Test
	public void loaderDeliversTheStoredDesktops() throws Exception {
		store("Apple", "pcA", 0);
		store("Banana", "pcB", 1);
		ActivityMain main = startMain();
		List<List<NetDriveDesktop>> delivered = new ArrayList<List<NetDriveDesktop>>();
		// Runs the app's loader with the test's own callbacks and records each list it delivers.
		main.getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<List<NetDriveDesktop>>() {
			@Override
			public Loader<List<NetDriveDesktop>> onCreateLoader(int id, Bundle args) {
				return new NetDriveDesktopLoader(main, args);
			}

			@Override
			public void onLoadFinished(Loader<List<NetDriveDesktop>> loader, List<NetDriveDesktop> data) {
				delivered.add(data);
			}

			@Override
			public void onLoaderReset(Loader<List<NetDriveDesktop>> loader) {
			}
		});
		rig.waitFor("the loader", 5000, () -> !delivered.isEmpty());
		// The allowed Banana is delivered before the denied Apple.
		assertEquals("Banana", delivered.get(0).get(0).name());
		assertEquals("Apple", delivered.get(0).get(1).name());
	}
}
