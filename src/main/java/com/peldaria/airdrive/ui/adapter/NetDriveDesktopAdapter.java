/*
 * Builds one list row per stored desktop, with a colored first-letter badge, the name and IP, and
 * either allow/deny buttons (when allow is -1) or the known-desktop layout. Whether the desktop is
 * connected, or was updated within the last 10 seconds, picks the name style and whether the log
 * table is shown. The allow value and the connection together pick the status icon. The log table
 * shows the last 8 messages from the IP-keyed map that FragmentNetDriveList supplies through
 * setFtpStatusData, and row clicks call back into that fragment through a weak reference.
 */
package com.peldaria.airdrive.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.peldaria.airdrive.R;
import com.peldaria.airdrive.ftp.FtpLog;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.task.AsyncTaskTcpConnector;
import com.peldaria.airdrive.ui.FragmentNetDriveList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetDriveDesktopAdapter extends ArrayAdapter<NetDriveDesktop> {

	private static final String TAG = NetDriveDesktopAdapter.class
			.getSimpleName();

	/**
	 * 27 badge colors, picked by the upper-cased first character code modulo the table length.
	 */
	private static final int[] TEXT_BG_COLORS = {
			0xffad8bfe, 0xff2faace, 0xff8678e9, 0xff4985d6, 0xff7979ff, 0xff3de4fc,
			0xff80b584, 0xff36f200, 0xffc8c800, 0xff4ae371, 0xffd9c400, 0xffeaa400,
			0xffff9c42, 0xffceb86c, 0xffc98a4b, 0xffcb876d, 0xffc06a45, 0xffc88e8e,
			0xffd73e68, 0xffba21e0, 0xff7373ff, 0xff29afd6, 0xff74baac, 0xffe6ce00,
			0xffa6caa9, 0xffeaa400, 0xffffa04a };

	// Threshold to show the desktop as inactive: 10 sec
	private static final int INACTIVE_THRESHOLD = 10000;

	protected Context mContext = null;
	protected final LayoutInflater mInflater;

	private WeakReference<FragmentNetDriveList> mFragmentReference;
	/**
	 * Starts empty, so rows show READY until the fragment supplies its map.
	 */
	private HashMap<String, ArrayList<FtpLog>> mFtpStatus = null;
	private int mSection = -1;

	public NetDriveDesktopAdapter(Context context,
			WeakReference<FragmentNetDriveList> weakReference, int section) {
		super(context, R.layout.list_item_netdrive);
		mContext = context;
		mFragmentReference = weakReference;
		mSection = section;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mFtpStatus = new HashMap<String, ArrayList<FtpLog>>();
	}

	/**
	 * Every field is rebound on each call because convertView may be a recycled row still showing
	 * another desktop's values.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_netdrive_2, parent,
					false);
		} else {
			view = convertView;
		}

		LinearLayout layoutForBorder = (LinearLayout) view
				.findViewById(R.id.colorBorderLayout);
		LinearLayout layoutForKnown = (LinearLayout) view
				.findViewById(R.id.layoutForKnown);
		LinearLayout layoutForNew = (LinearLayout) view
				.findViewById(R.id.layoutForNew);
		TableLayout layoutForLog = (TableLayout) view
				.findViewById(R.id.log_table);
		TextView textHead = (TextView) view.findViewById(R.id.textViewHead);
		TextView textName = (TextView) view.findViewById(R.id.textViewName);
		TextView textIP = (TextView) view.findViewById(R.id.textViewIP);
		// Eight rows, matching the log_0 to log_7 views of the row layout; this length sets how
		// many log lines are shown.
		TextView[] logRow = new TextView[8];
		logRow[0] = (TextView) view.findViewById(R.id.log_0);
		logRow[1] = (TextView) view.findViewById(R.id.log_1);
		logRow[2] = (TextView) view.findViewById(R.id.log_2);
		logRow[3] = (TextView) view.findViewById(R.id.log_3);
		logRow[4] = (TextView) view.findViewById(R.id.log_4);
		logRow[5] = (TextView) view.findViewById(R.id.log_5);
		logRow[6] = (TextView) view.findViewById(R.id.log_6);
		logRow[7] = (TextView) view.findViewById(R.id.log_7);
		ImageView imageViewStatus = (ImageView) view
				.findViewById(R.id.imageViewStatus);
		Button allowButton = (Button) view.findViewById(R.id.buttonAllow);
		Button denyButton = (Button) view.findViewById(R.id.buttonDeny);

		final NetDriveDesktop netdrive_desktop = getItem(position);

		final String desktopName = netdrive_desktop.name();
		final String uniqueId = netdrive_desktop.uniqueId();
		final int allow = netdrive_desktop.allow();

		// Needs a non-empty name, since substring(0, 1) and charAt(0) throw on an empty string.
		// Example: the name "alpha" gives "A", code 65, and 65 % 27 = 11, so the twelfth color is
		// used for both badge and border.
		String firstChar = desktopName.substring(0, 1).toUpperCase();
		char ch = desktopName.toUpperCase().charAt(0);
		int color = TEXT_BG_COLORS[ch % TEXT_BG_COLORS.length];

		// Initialize Android first letter head
		textHead.setText(firstChar);
		// White is set on every bind, so a head given the highlight color by an earlier bind is
		// reset.
		textHead.setTextColor(Color.WHITE);
		textHead.setBackgroundColor(color);
		layoutForBorder.setBackgroundColor(color);

		textName.setText(netdrive_desktop.name());
		textIP.setText(netdrive_desktop.ip());

		/**
		 * Show allow/deny buttons only for new desktops
		 */
		if (allow == -1) {
			layoutForKnown.setVisibility(View.GONE);
			layoutForNew.setVisibility(View.VISIBLE);
		} else {
			layoutForKnown.setVisibility(View.VISIBLE);
			layoutForNew.setVisibility(View.GONE);
		}

		/**
		 * Long click to open edit dialog
		 */
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The fragment may already be collected; the click is then ignored but still
				// reported as handled by returning true.
				FragmentNetDriveList fr = mFragmentReference.get();
				if (fr != null) {
					fr.onEditClicked(desktopName, uniqueId, allow);
				}

				return true;
			}
		});

		/**
		 * allow button listener
		 */
		allowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentNetDriveList fr = mFragmentReference.get();
				if (fr != null) {
					fr.onEditAllowButtonClicked(uniqueId, true);
				}
			}
		});

		/**
		 * deny button listener
		 */
		denyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNetDriveList fr = mFragmentReference.get();
				if (fr != null) {
					fr.onEditAllowButtonClicked(uniqueId, false);
				}
			}
		});

		/**
		 * Update to initialize text color
		 */
		long cur_time = System.currentTimeMillis();
		// A live connection wins over the age check. Otherwise a desktop whose lastUpdate is more
		// than 10000 ms old counts as inactive: at a current time of 50000, a lastUpdate of 39000
		// is inactive and 41000 is active. The log table is shown only when connected.
		if (AsyncTaskTcpConnector.isConnected(uniqueId)) {
			textName.setTextAppearance(mContext, R.style.ConnectedActivePC);
			layoutForLog.setVisibility(View.VISIBLE);
		} else if (netdrive_desktop.lastUpdate() < cur_time - INACTIVE_THRESHOLD) {
			textName.setTextAppearance(mContext, R.style.InactivePC);
			layoutForLog.setVisibility(View.GONE);
		} else {
			textName.setTextAppearance(mContext, R.style.ActivePC);
			layoutForLog.setVisibility(View.GONE);
		}

		/**
		 * Update to initialize imageViewStatus
		 */
		if (allow == 0) {
			imageViewStatus.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.presence_busy));
		} else if (allow == 1) {
			if (AsyncTaskTcpConnector.isConnected(uniqueId)) {
				imageViewStatus.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.presence_online));
			} else {
				imageViewStatus.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.presence_invisible));
			}
		} else if (allow == -1) {
			imageViewStatus.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.presence_offline));
		}

		if (layoutForLog.getVisibility() == View.VISIBLE) {
			// Logs are looked up by the desktop's IP, not its unique id.
			ArrayList<FtpLog> log_data = mFtpStatus.get(netdrive_desktop.ip());

			if (log_data != null) {

				// highlight the head when the last log is very recent
				int last_index = log_data.size() - 1;
				if (last_index >= 0) {
					FtpLog lastLog = log_data.get(last_index);
					long timeDiff = System.currentTimeMillis()
							- lastLog.getTime();

					// Within 500 ms of the newest log, the head takes the highlight color only
					// when the difference is even. For example, 120 ms highlights and 121 ms keeps
					// white, so successive redraws may alternate.
					if (timeDiff < 500L) {
						if (timeDiff % 2L == 0L) {
							textHead.setTextColor(0xff0000ff);
						}
					}
				}

				int row = 0;

				// With up to 8 entries, rendering starts at row 0; with more, it starts at size -
				// 8, so 11 entries show indexes 3 to 10.
				if (log_data.size() <= logRow.length) {
					// render beginning with the 0th line
					for (FtpLog ftp_log : log_data) {
						logRow[row++].setText(ftp_log.getMsg());
					}
				} else {
					// render beginning from (last - max) to last
					int index = log_data.size() - logRow.length;

					while (row < logRow.length) {
						FtpLog ftp_log = log_data.get(index++);
						logRow[row++].setText(ftp_log.getMsg());
					}
				}

				// Clears rows left over from a recycled view or from a longer earlier log.
				while (row < logRow.length) {
					logRow[row++].setText("");
				}
			} else {
				// No log list exists yet for this IP.
				logRow[0].setText("READY");
				for (int row = 1; row < logRow.length; row++) {
					logRow[row].setText("");
				}
			}
		}

		return view;
	}

	/**
	 * Replaces the whole contents, so the list passed in must not be null.
	 */
	public synchronized void setData(List<NetDriveDesktop> arg) {
		super.clear();

		for (NetDriveDesktop desktop : arg) {
			super.add(desktop);
		}
	}

	/**
	 * Stores the reference, so later changes the fragment makes to the map appear at the next
	 * getView.
	 */
	public void setFtpStatusData(HashMap<String, ArrayList<FtpLog>> argFtpStatus) {
		mFtpStatus = argFtpStatus;
	}
}
