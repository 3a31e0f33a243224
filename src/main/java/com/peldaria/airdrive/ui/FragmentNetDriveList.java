/*
 * Shows the desktops stored for one section in a list and keeps that list current from local
 * broadcasts. onCreateView registers the receiver and builds the adapter from that section's
 * database rows, and onDestroyView unregisters the receiver. A status broadcast updates a map of
 * short transfer logs, keyed by IP, that is handed to the adapter. A client-update broadcast
 * re-reads the database, at most once per second unless forced. The edit callbacks write allow,
 * deny or delete to the database, connect or disconnect the desktop, then broadcast a client list
 * update.
 */
package com.peldaria.airdrive.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peldaria.airdrive.R;
import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.ftp.FtpLog;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.receiver.AirDriveFoundReceiverListener;
import com.peldaria.airdrive.receiver.NetDriveNotiReceiver;
import com.peldaria.airdrive.task.AsyncTaskTcpConnector;
import com.peldaria.airdrive.ui.adapter.NetDriveDesktopAdapter;
import com.peldaria.airdrive.ui.dialog.DialogFragmentEditAllow;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtilBroadcast;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FragmentNetDriveList extends Fragment implements
		AirDriveFoundReceiverListener {

	private static final String TAG = FragmentNetDriveList.class.getSimpleName();

	private static final String ARG_SECTION_NUMBER = "section_number";

	private NetDriveNotiReceiver mReceiver = null;
	private NetDriveDesktopAdapter mAdapter = null;
	/**
	 * Stays -1 until onAttach reads it from the arguments, so lifecycle logs written before attach
	 * print -1.
	 */
	private int mSection = -1;
	/**
	 * Time in milliseconds of the last database reload, used to throttle reloads that are not
	 * forced.
	 */
	private long mLastUpdateTime = 0;
	/**
	 * Log lists keyed by IP, each in arrival order with at most 11 entries; after setFtpStatusData
	 * the adapter holds this same map, so changes made here show at its next redraw.
	 */
	private HashMap<String, ArrayList<FtpLog>> mFtpStatus = new HashMap<String, ArrayList<FtpLog>>();

	/**
	 * Create instances through this factory: onAttach reads the section number from the arguments
	 * set here and needs them present.
	 */
	public static FragmentNetDriveList newInstance(int sectionNumber) {
		FragmentNetDriveList fragment = new FragmentNetDriveList();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BDLog.v(TAG, "onCreateView(" + mSection + ")");

		View rootView = inflater.inflate(
				R.layout.fragment_netdrive_list_fragment, container, false);
		this.init(rootView);

		return rootView;
	}

	@Override
	public View getView() {
		BDLog.v(TAG, "getView(" + mSection + ")");

		return super.getView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BDLog.v(TAG, "onActivityCreated(" + mSection + ")");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BDLog.v(TAG, "onActivityResult(" + mSection + ")");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		mSection = getArguments().getInt(ARG_SECTION_NUMBER);
		BDLog.v(TAG, "onAttach(" + mSection + ")");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BDLog.v(TAG, "onCreate(" + mSection + ")");
	}

	@Override
	public void onDestroy() {
		BDLog.v(TAG, "onDestroy(" + mSection + ")");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		BDLog.v(TAG, "onDestroyView(" + mSection + ")");
		// Registered in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		BDLog.v(TAG, "onDetach(" + mSection + ")");
		super.onDetach();
	}

	@Override
	public void onPause() {
		BDLog.v(TAG, "onPause(" + mSection + ")");
		super.onPause();
	}

	@Override
	public void onResume() {
		BDLog.v(TAG, "onResume(" + mSection + ")");
		super.onResume();

		// The adapter exists by now because onCreateView runs before onResume; this only redraws
		// the rows and does not re-query the database.
		this.uiReloadList();
	}

	@Override
	public void onStart() {
		BDLog.v(TAG, "onStart(" + mSection + ")");
		super.onStart();
	}

	@Override
	public void onStop() {
		BDLog.v(TAG, "onStop(" + mSection + ")");
		super.onStop();
	}

	private void init(View rootView) {
		this.initNotificationReceiver();
		this.initListView(rootView);
	}

	/**
	 * Both actions arrive through LocalBroadcastManager, so only broadcasts sent inside this app
	 * reach the receiver, which calls back localBroadcastMessageReceived.
	 */
	private void initNotificationReceiver() {
		mReceiver = new NetDriveNotiReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.peldaria.netdrive.CLIENT_UPDATE");
		filter.addAction("com.peldaria.netdrive.STATUS_MSG_V1");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mReceiver, filter);
	}

	private void initListView(View rootView) {
		AirDriveDBHelper dbHelper = AirDriveDBManager.INSTANCE
				.getNetDriveDBHelper(getActivity());
		// The adapter is filled once here from the database; later reloads go through
		// uiReloadListFromDB.
		List<NetDriveDesktop> list = dbHelper.getList(mSection);

		// The adapter gets only a weak reference, so its row listeners skip their callbacks once
		// the fragment is no longer referenced.
		WeakReference<FragmentNetDriveList> wr = new WeakReference<FragmentNetDriveList>(
				this);
		mAdapter = new NetDriveDesktopAdapter(getActivity(), wr, mSection);
		mAdapter.setData(list);

		// List
		ListView lv = (ListView) rootView.findViewById(R.id.listView);
		lv.setAdapter(mAdapter);
	}

	private void uiReloadList() {
		mAdapter.notifyDataSetChanged();
	}

	private void uiReloadListFromDB(boolean force) {
		BDLog.v(TAG, "uiReloadListFromDB");
		long curTimeMillis = System.currentTimeMillis();

		// Calls that are not forced and come within 1000 ms of the last reload are dropped. For
		// example, after a reload at 5000 ms a call at 5600 is skipped and one at 6000 reloads. A
		// skipped call leaves mLastUpdateTime unchanged.
		if (force == false
				&& curTimeMillis < mLastUpdateTime + 1000L * 1L) // do not
																	// update
																	// twice
																	// within a
																	// second
		{
			BDLog.v(TAG,
					"List reloaded in less than 1 sec. skip this time.");
		} else {
			AirDriveDBHelper dbHelper = AirDriveDBManager.INSTANCE
					.getNetDriveDBHelper(getActivity());
			List<NetDriveDesktop> list = dbHelper.getList(mSection);
			mAdapter.setData(list);

			mAdapter.notifyDataSetChanged();

			mLastUpdateTime = curTimeMillis;
		}
	}

	@Override
	public void localBroadcastMessageReceived(Intent intent) {
		String action = intent.getAction();
		BDLog.v(TAG, "netdriveNotiReceived with action: " + action
				+ " for section " + mSection);

		if (action.contentEquals("com.peldaria.netdrive.STATUS_MSG_V1")) {
			Bundle arg = intent.getBundleExtra("ARG");
			String key = arg.getString("KEY");
			String ip = arg.getString("IP");
			String cmd = arg.getString("COMMAND");
			String filename = arg.getString("FILENAME");
			long offset = arg.getLong("OFFSET", 0L);
			// SIZE is added to OFFSET, so the figure shown is their sum. With OFFSET 1000 and SIZE
			// 234 the message reads "CMD: name (1,234)", using US digit grouping.
			long size = offset + arg.getLong("SIZE", 0L);

			String logMsg = null;

			// When both extras are missing or sum to zero, no size is appended to the message.
			if (size > 0) {
				logMsg = cmd + ": " + filename + " ("
						+ NumberFormat.getNumberInstance(Locale.US).format(size)
						+ ")";
			} else {
				logMsg = cmd + ": " + filename;
			}

			ArrayList<FtpLog> logs = this.getFtpLogsForIp(ip);
			FtpLog log = this.findFtpLog(logs, key);

			// An entry with the same KEY is updated in place and moved to the end, so a repeated
			// key keeps a single line that stays newest. A new key adds a line instead.
			if (log != null) {
				this.moveLogToBottom(logs, log);
				this.replaceFtpLog(log, logMsg);
			} else {
				FtpLog newLog = new FtpLog(key, logMsg);

				logs.add(newLog);

				// maximum 11 lines of log
				if (logs.size() > 11) {
					logs.remove(0);
				}
			}

			// Hands over the shared map itself; the adapter reads it during the redraw below.
			mAdapter.setFtpStatusData(mFtpStatus);

			this.uiReloadList();
		} else if (action.contentEquals("com.peldaria.netdrive.CLIENT_UPDATE")) {
			// A true "force" extra bypasses the one-second throttle.
			boolean force = intent
					.getBooleanExtra("force", false);

			this.uiReloadListFromDB(force);
		}
	}

	private void replaceFtpLog(FtpLog log, String logMsg) {
		log.setMsg(logMsg);
	}

	/**
	 * ArrayList.remove(Object) removes the first element equal to log, which is then appended at
	 * the end.
	 */
	private void moveLogToBottom(ArrayList<FtpLog> logs, FtpLog log) {
		logs.remove(log);
		logs.add(log);
	}

	/**
	 * Returns the first entry whose key equals key. Returns null when the list or key is null or
	 * nothing matches; null entries and null keys are skipped.
	 */
	private FtpLog findFtpLog(ArrayList<FtpLog> logs, String key) {
		if (logs == null) {
			return null;
		}

		if (key == null) {
			return null;
		}

		for (int i = 0; i < logs.size(); i++) {
			FtpLog log = logs.get(i);
			if (log == null) {
				continue;
			}

			String log_key = log.getKey();
			if (log_key == null) {
				continue;
			}

			if (log_key.equals(key)) {
				return log;
			}
		}

		return null;
	}

	/**
	 * Creates and stores an empty list the first time an IP is seen, so callers can always add to
	 * the result. A null IP is kept under the map's null key.
	 */
	private ArrayList<FtpLog> getFtpLogsForIp(String ip) {
		ArrayList<FtpLog> logs = mFtpStatus.get(ip);

		if (logs == null) {
			logs = new ArrayList<FtpLog>();
			mFtpStatus.put(ip, logs);
		}

		return logs;
	}

	/**
	 * The dialog gets this fragment as its target, with request code 0, and is shown with the
	 * desktop name as its tag.
	 */
	public void onEditClicked(String desktopName, String uniqueId, int allow) {
		DialogFragmentEditAllow dialog = DialogFragmentEditAllow.newInstance(
				desktopName, uniqueId);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), desktopName);
	}

	/**
	 * A which of 0 allows the desktop and connects to the IP and port stored for it. A which of 1
	 * denies and 2 deletes, and both drop any connection. Any other value changes nothing but
	 * still sends the update broadcast.
	 */
	public void onEditAllowFinished(String uniqueId, int which) {
		BDLog.d(TAG, "onEditAllowFinished for " + uniqueId + " " + which);

		AirDriveDBHelper dbHelper = AirDriveDBManager.INSTANCE
				.getNetDriveDBHelper(getActivity());

		if (which == 0) { // allow
			dbHelper.allow(uniqueId);

			NetDriveDesktop n = dbHelper.get(uniqueId);
			AsyncTaskTcpConnector.connect(getActivity(), uniqueId, n.ip(),
					n.port());
		} else if (which == 1) { // deny
			dbHelper.deny(uniqueId);

			AsyncTaskTcpConnector.disconnect(uniqueId);
		} else if (which == 2) { // delete
			dbHelper.delete(uniqueId);

			AsyncTaskTcpConnector.disconnect(uniqueId);
		}

		BDUtilBroadcast.broadcastUpdateClientList(getActivity(), true);
	}

	/**
	 * Writes allow or deny and broadcasts the list update first. Only for allow does it then read
	 * the stored IP and port to connect.
	 */
	public void onEditAllowButtonClicked(String uniqueId, boolean allow) {
		AirDriveDBHelper dbHelper = AirDriveDBManager.INSTANCE
				.getNetDriveDBHelper(getActivity());

		if (allow) {
			dbHelper.allow(uniqueId);
		} else {
			dbHelper.deny(uniqueId);
		}

		BDUtilBroadcast.broadcastUpdateClientList(getActivity(), true);

		if (allow) {
			NetDriveDesktop n = dbHelper.get(uniqueId);
			AsyncTaskTcpConnector.connect(getActivity(), uniqueId, n.ip(),
					n.port());
		}
	}
}
