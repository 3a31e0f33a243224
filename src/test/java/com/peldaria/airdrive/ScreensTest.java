/*
 * Launches each activity under Robolectric and checks what it shows or starts. This covers the
 * splash's version and its timed hand-off to the main screen, the main screen's two tabs and menu
 * entries, the settings preferences and the help slides. It also checks that a destroyed main
 * screen leaves no broadcast receivers behind and that SampleSearching logs the node it found.
 * Every test gets a fresh Rig and ends with rig.stopAll, so services started by the main screen
 * are stopped.
 */
package com.peldaria.airdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.peldaria.airdrive.ftp.mediastore.SampleSearching;
import com.peldaria.airdrive.ui.ActivityHelpSlidePager;
import com.peldaria.airdrive.ui.ActivityMain;
import com.peldaria.airdrive.ui.ActivitySettings;
import com.peldaria.airdrive.ui.ActivitySplash;
import com.peldaria.airdrive.ui.FragmentNetDriveList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Rig rig;

	@Before
	public void setUp() throws Exception {
		rig = new Rig();
	}

	@After
	public void tearDown() throws Exception {
		rig.stopAll();
	}

	@Test
	public void splashShowsVersionThenOpensMainAndFinishes() throws Exception {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The splash shows the app's version name, 1.0.
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.version_name)).getText().toString());
		// The launcher starts ActivityMain, then finishes the splash.
		rig.waitFor("the splash to finish", 10000, () -> splash.isFinishing());
		// The shadow records the started activity instead of launching it.
		assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashLeftBeforeTheDelayOpensNothing() throws Exception {
		// The splash is taken through pause, stop and destroy right after setup.
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().pause().stop().destroy().get();
		// Waits 1.5 s of real time; a destroyed splash has still started nothing.
		Thread.sleep(1500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void destroyedMainScreenNoLongerReceivesBroadcasts() throws Exception {
		Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(rig.app);
		// LocalBroadcastManager returns false when no receiver matches, so both actions lost their
		// receivers along with the activity.
		assertFalse(broadcasts.sendBroadcast(new Intent("com.peldaria.netdrive.FTP_STARTED")));
		assertFalse(broadcasts.sendBroadcast(new Intent("com.peldaria.netdrive.CLIENT_UPDATE")));
	}

	@Test
	public void mainShowsTwoTabsEachPageAFragmentNetDriveList() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(2, main.getActionBar().getTabCount());
		// The tab labels are the section titles in upper case.
		assertEquals(main.getString(R.string.title_section1).toUpperCase(), main.getActionBar().getTabAt(0).getText());
		assertEquals(main.getString(R.string.title_section2).toUpperCase(), main.getActionBar().getTabAt(1).getText());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		List<Integer> sections = new ArrayList<Integer>();
		// Each list fragment must sit inside the pager, and the two fragments carry section
		// numbers 0 and 1.
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof FragmentNetDriveList) {
				assertEquals(pager, fragment.getView().getParent());
				sections.add(fragment.getArguments().getInt("section_number"));
			}
		}
		assertEquals(2, sections.size());
		assertTrue(sections.contains(0) && sections.contains(1));
	}

	@Test
	public void settingsMenuOpensSettingsWithThePreferences() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The menu click only records the intent, so the settings activity is built from that
		// intent separately.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// Each listed key must be present in the settings fragment.
		for (String key : new String[] { "pref_key_server_on_off", "pref_key_show_device_folder", "pref_key_tcp_scanning",
				"pref_key_do_not_add_more_devices", "pref_key_statusbar_notification", "pref_key_device_name" }) {
			assertNotNull(key, fragment.findPreference(key));
		}
		// The action bar subtitle shows the version name.
		assertEquals("1.0", settings.getActionBar().getSubtitle());
	}

	@Test
	public void helpMenuOpensOnePagePerSlide() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_help);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityHelpSlidePager.class.getName(), intent.getComponent().getClassName());
		ActivityHelpSlidePager help = Robolectric.buildActivity(ActivityHelpSlidePager.class, intent).setup().get();
		String[] slides = help.getResources().getStringArray(R.array.help_slides);
		// The pager is the first child of the content view.
		ViewPager pager = (ViewPager) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(slides.length, pager.getAdapter().getCount());
		// The adapter builds the page at index 1 as a TextView holding the second slide.
		View page = (View) pager.getAdapter().instantiateItem(pager, 1);
		assertEquals(slides[1], ((TextView) page).getText().toString());
	}

	@Test
	public void sampleSearchingFindsTheNodeHolding210() {
		// Clears log entries left by earlier tests.
		ShadowLog.clear();
		// SampleSearching reports through the log, so the captured log is searched for its found
		// line.
		SampleSearching.test(new String[0]);
		boolean found = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			found |= item.msg.equals("Found: node210");
		}
		assertTrue(found);
	}
}
