package com.peldaria.airdrive.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldaria.airdrive.AirDriveGlobal;
import com.peldaria.airdrive.R;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.ui.ActivityMain;
import com.peldaria.airdrive.ui.ActivitySettings;
import com.peldaria.airdrive.ui.ActivitySplash;
import com.peldaria.airdrive.ui.FragmentNetDriveList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.ftpserver.ftplet.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric as a phone runs it. The launcher opens ActivitySplash,
 * which opens ActivityMain; the phone is on a Wi-Fi network on loopback (127.0.0.1/29, SSID
 * "loopback"), so the connectivity broadcast starts the media FTP server and discovery. Its
 * storage has the sizes of this machine's file system, and its MediaStore holds the media files
 * under -Dmedia=DIR (empty without it). It prints what the main screen shows whenever that
 * changes, the FTP port with user0's credentials, each dialog as it opens and the status bar
 * notification. Lines typed on standard input tap what a user would tap:
 *   allow N | deny N   the Allow or Deny button of row N (from 1) of the first tab
 *   edit N allow|deny|delete   a long press on row N of the first tab, then that choice
 *   name TEXT          TEXT typed into the device-name dialog, then OK
 *   set KEY on|off     the Settings screen's checkbox of that preference key
 *   wifi off|on        leave the Wi-Fi (mobile data is active) or join it again
 *   menu help | menu settings
 *   ip ADDRESS         the menu's "IP address" dialog, with ADDRESS typed and OK tapped
 *   quit
 * End of input, quit, or -Dseconds=N (when N > 0) ends the run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private final LinkedBlockingQueue<String> mInput = new LinkedBlockingQueue<String>();
	private final Map<String, String> mShown = new LinkedHashMap<String, String>();
	private final Set<Dialog> mDialogsShown = new HashSet<Dialog>();
	private PhoneOs mOs;

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		readInput();

		Application app = RuntimeEnvironment.getApplication();
		// A phone on which the user has already let the app read and write its storage.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PhoneOs os = mOs = new PhoneOs(app);
		os.mountStorage();
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		if (System.getProperty("media") != null) {
			FakeMediaStore.fill(new File(System.getProperty("media")));
		}
		joinWifi();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, ActivitySplash.class.getName());
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup();
		show("splash", ((TextView) splash.get().findViewById(R.id.version_name)).getText().toString());
		Intent next;
		while ((next = shadowOf(splash.get()).getNextStartedActivity()) == null) {
			os.step(100);
		}
		splash.pause().stop().destroy();
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
		os.step(100);
		// Wi-Fi is up: the receiver that the discoverer registered hears of it.
		os.announceConnectivity();

		while (System.currentTimeMillis() < end) {
			os.step(200);
			String line = mInput.poll();
			if (line != null && !tap(main, line.trim())) {
				break;
			}
			showScreen(main.get());
		}
		System.out.println("end of run");
	}

	private void readInput() {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) {
						mInput.add(line);
					}
				} catch (Exception e) {
					// input closed
				}
				mInput.add("quit");
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void joinWifi() throws Exception {
		mOs.joinWifi("127.0.0.1", "255.255.255.248", "loopback");
	}

	/**
	 * Taps what the line names; false ends the run.
	 */
	private boolean tap(ActivityController<ActivityMain> main, String line) {
		ActivityMain activity = main.get();
		String[] words = line.split("\\s+");
		try {
			if (words[0].equals("quit")) {
				return false;
			} else if (words[0].equals("allow") || words[0].equals("deny")) {
				ListView list = listOfPage(activity, 0);
				View row = list.getAdapter().getView(Integer.parseInt(words[1]) - 1, null, list);
				row.findViewById(words[0].equals("allow") ? R.id.buttonAllow : R.id.buttonDeny).performClick();
			} else if (words[0].equals("menu")) {
				shadowOf(activity).clickMenuItem(words[1].equals("help") ? R.id.action_help : R.id.action_settings);
				Intent started = shadowOf(activity).getNextStartedActivity();
				show("opened", started == null ? "nothing" : started.getComponent().getShortClassName());
			} else if (words[0].equals("edit") && CHOICES.contains(words[2])) {
				ListView list = listOfPage(activity, 0);
				list.getAdapter().getView(Integer.parseInt(words[1]) - 1, null, list).performLongClick();
				shadowOf(Looper.getMainLooper()).idle();
				showDialogs();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CHOICES.indexOf(words[2]));
			} else if (words[0].equals("name")) {
				DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("device_name");
				AlertDialog alert = (AlertDialog) dialog.getDialog();
				((EditText) shadowOf(alert).getView()).setText(line.substring(4).trim());
				alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else if (words[0].equals("set") && (words[2].equals("on") || words[2].equals("off"))) {
				setting(main, words[1], words[2].equals("on"));
			} else if (words[0].equals("wifi") && (words[1].equals("on") || words[1].equals("off"))) {
				if (words[1].equals("on")) {
					joinWifi();
				} else {
					mOs.leaveWifi();
				}
				mOs.announceConnectivity();
			} else if (words[0].equals("ip")) {
				shadowOf(activity).clickMenuItem(R.id.action_add_netdrive);
				showDialogs();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				((EditText) shadowOf(dialog).getView()).setText(words.length > 1 ? words[1] : "");
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else {
				System.out.println("unknown: " + line);
			}
		} catch (Exception e) {
			System.out.println("cannot tap '" + line + "': " + e);
		}
		return true;
	}

	private static final List<String> CHOICES = Arrays.asList("allow", "deny", "delete");

	/**
	 * Opens Settings from the menu, sets the checkbox of the key as a tap does (a tap turns it
	 * over, so one already in that state is left), and goes back to the main screen.
	 */
	private void setting(ActivityController<ActivityMain> main, String key, boolean on) {
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
		try {
			PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
					.findFragmentById(android.R.id.content);
			CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(key);
			if (box.isChecked() != on) {
				box.setChecked(on);
			}
			System.out.println("setting " + key + ": " + (box.isChecked() ? "on" : "off"));
		} finally {
			settings.pause().stop().destroy();
			main.resume();
		}
	}

	/**
	 * Prints each dialog once, when it is first seen open: title, message, the text in its
	 * field, its choices and its buttons.
	 */
	private void showDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!(dialog instanceof AlertDialog) || !dialog.isShowing() || !mDialogsShown.add(dialog)) {
				continue;
			}
			AlertDialog alert = (AlertDialog) dialog;
			ShadowAlertDialog shadow = shadowOf(alert);
			StringBuilder text = new StringBuilder("dialog: ").append(shadow.getTitle());
			if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
				text.append("\n    ").append(shadow.getMessage());
			}
			if (shadow.getView() instanceof EditText) {
				text.append("\n    field: ").append(((EditText) shadow.getView()).getText());
			}
			if (alert.getListView() != null) {
				text.append("\n    choices: ").append(String.join(" | ", shadow.getItems()));
			}
			StringBuilder buttons = new StringBuilder();
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					buttons.append(" [").append(button.getText()).append("]");
				}
			}
			System.out.println(text.append(buttons.length() > 0 ? "\n   " + buttons : ""));
		}
	}

	private void showScreen(ActivityMain activity) {
		showDialogs();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		show("notification", texts.isEmpty() ? "none" : String.join(" | ", texts));
		ActionBar bar = activity.getActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i > 0 ? " | " : "").append(bar.getTabAt(i).getText());
		}
		show("tabs", tabs + " (selected: " + bar.getSelectedNavigationIndex() + ")");
		showStorage(activity, "internal storage", R.id.layoutMainStorageUsage, R.id.textViewUsage1);
		showStorage(activity, "external storage", R.id.layoutExtStorageUsage, R.id.textViewUsage2);
		View status = activity.getWindow().getDecorView().findViewById(R.id.textViewServerStatusOnMenu);
		if (status != null) {
			show("server status", ((TextView) status).getText().toString());
		}
		// Read only while the server runs: its thread makes the user manager on first request, and
		// an earlier request from here could make a second one.
		if (BDServiceControl.getFtpServerState() == BDServiceControl.FTP_SERVER_STATE_STARTED && BDServiceControl.getPort() > 0) {
			User user0 = AirDriveGlobal.INSTANCE.getUserManager().getUserByName("user0");
			show("ftp", user0 == null ? "no user" : "port " + BDServiceControl.getPort() + ", user user0, password "
					+ user0.getPassword());
		}
		for (int page = 0; page < bar.getTabCount(); page++) {
			ListView list = listOfPage(activity, page);
			ListAdapter adapter = list == null ? null : list.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				rows.add(row(adapter.getView(i, null, list)));
			}
			show("tab " + bar.getTabAt(page).getText(), count + " PC(s)");
			for (int i = 0; i < rows.size(); i++) {
				show("tab " + bar.getTabAt(page).getText() + " row " + (i + 1), rows.get(i));
			}
		}
	}

	private void showStorage(ActivityMain activity, String name, int layoutId, int usageId) {
		if (activity.findViewById(layoutId).getVisibility() == View.VISIBLE) {
			show(name, ((TextView) activity.findViewById(usageId)).getText().toString());
		}
	}

	public static String row(View view) {
		StringBuilder row = new StringBuilder();
		row.append(((TextView) view.findViewById(R.id.textViewName)).getText()).append("  ")
				.append(((TextView) view.findViewById(R.id.textViewIP)).getText()).append("  ");
		if (view.findViewById(R.id.layoutForNew).getVisibility() == View.VISIBLE) {
			row.append("new [Allow] [Deny]");
		} else {
			int icon = shadowOf(((ImageView) view.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId();
			row.append(icon == R.drawable.presence_online ? "allowed, connected"
					: icon == R.drawable.presence_invisible ? "allowed" : icon == R.drawable.presence_busy ? "denied" : "?");
		}
		if (view.findViewById(R.id.log_table).getVisibility() == View.VISIBLE) {
			int[] logs = { R.id.log_0, R.id.log_1, R.id.log_2, R.id.log_3, R.id.log_4, R.id.log_5, R.id.log_6, R.id.log_7 };
			for (int id : logs) {
				CharSequence log = ((TextView) view.findViewById(id)).getText();
				if (log.length() > 0) {
					row.append("\n    ").append(log);
				}
			}
		}
		return row.toString();
	}

	public static ListView listOfPage(ActivityMain activity, int page) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof FragmentNetDriveList && fragment.getView() != null
					&& fragment.getArguments().getInt("section_number") == page) {
				return (ListView) fragment.getView().findViewById(R.id.listView);
			}
		}
		return null;
	}

	private void show(String what, String text) {
		if (!text.equals(mShown.get(what))) {
			mShown.put(what, text);
			System.out.println(what + ": " + text);
		}
	}
}
