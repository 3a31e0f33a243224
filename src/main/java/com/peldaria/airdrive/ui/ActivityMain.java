/*
 * Main screen: two swipeable pages of network drive lists kept in step with action bar tabs, a
 * usage panel for internal and external storage, and a menu label showing the FTP server state.
 * onCreate builds the tabs and calls init, which registers a local receiver for server start and
 * stop and starts discovery. onStart makes sure read-storage permission is granted before scanning
 * media. onResume draws the panel and starts a ten-second timer whose handler refreshes storage
 * and uptime on the UI thread, and onPause stops that timer. Desktops reported by TCP discovery,
 * including one at a typed IP, are added to or updated in the database through addAnnouncedServer.
 */
package com.peldaria.airdrive.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.R;
import com.peldaria.airdrive.db.AirDriveDBHelper;
import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.receiver.AirDriveFoundReceiverListener;
import com.peldaria.airdrive.receiver.NetDriveNotiReceiver;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.task.AsyncTaskDiscovererTcp;
import com.peldaria.airdrive.task.AsyncTaskUpdateFiles;
import com.peldaria.airdrive.ui.dialog.DialogFragmentGetText;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtilBroadcast;
import com.peldaria.airdrive.util.storage.BDStorageInfo;
import com.peldaria.airdrive.util.storage.BDStorageUtil;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as tab listener for the action bar, as receiver for TCP discovery results and as listener
 * for the media file scan, so all of those call back into this one instance.
 */
public class ActivityMain extends Activity implements 
	ActionBar.TabListener, 
	AirDriveFoundReceiverListener,
	AsyncTaskDiscovererTcp.DiscovererTcpReceiver,
	AsyncTaskUpdateFiles.AsyncTaskUpdateFilesListener{

	private static final String TAG = ActivityMain.class.getSimpleName();
	
    private HashMap <String, String> mFtpStatus = new HashMap<>(); 
        
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private AsyncTaskUpdateFiles mTask;
    private PowerManager.WakeLock mWakeLock;

    private NetDriveNotiReceiver mReceiver;

    private TextView mTextViewServerStatusOnMenu;
    
    /**
     * Last address typed into the manual IP dialog; it stays empty until OK is pressed.
     */
    private String mManualIpAddress = "";

	private Timer mTimer;
	private TimerTaskUpdateStorageInfo mTaskUpdateStorageInfo;

	/**
	 * Static, so it holds no hidden reference to the activity; a queued message reaches the
	 * activity only through the weak reference and is dropped once the activity has been
	 * collected.
	 */
	private static class HandlerForUpdateStorageInfo extends Handler { 
		WeakReference<ActivityMain> refActivityMain = null;
		public HandlerForUpdateStorageInfo(WeakReference<ActivityMain> ref) {
			refActivityMain = ref;
		}
		@Override 
		public void handleMessage(Message msg) { 
			ActivityMain activity = refActivityMain.get();
			if(activity != null){
				activity.updateStorageInfo();
				activity.updateServerUptime();
			}
		} 
	} 
	private HandlerForUpdateStorageInfo mHandler; 
	
	/**
	 * Runs on the Timer's background thread, so it only posts a message and leaves all view work
	 * to the handler, which startTimerUpdateStorageInfo creates on the UI thread.
	 */
	private class TimerTaskUpdateStorageInfo extends TimerTask{
		@Override
		public void run() {
			// The message code 1 is never inspected; handleMessage refreshes on any message.
			mHandler.obtainMessage(1).sendToTarget();
    	}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Kept final so the page-change listener below can select the matching tab.
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#efefef")));

		setContentView(R.layout.activity_main_activity4);
		
		LinearLayout layoutMainStorageUsage = (LinearLayout)findViewById(R.id.layoutMainStorageUsage);
		// Both usage rows start hidden; updateStorageInfo shows a row only when a storage of that
		// kind is reported.
		if(layoutMainStorageUsage!=null) layoutMainStorageUsage.setVisibility(View.GONE);
		LinearLayout layoutExtStorageUsage = (LinearLayout)findViewById(R.id.layoutExtStorageUsage);
		if(layoutExtStorageUsage!=null) layoutExtStorageUsage.setVisibility(View.GONE);

		BDUtilBroadcast.setContext(getApplicationContext());
		mSectionsPagerAdapter =  new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Pager and tabs sync both ways: a swipe selects the tab here, and onTabSelected moves the
		// pager when a tab is tapped.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(
					actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void requestAccessPermission(){
		// Opens the folder picker once for each non-internal entry, so two external entries would
		// launch it twice.
		List<BDStorageInfo> storageInfoList = BDStorageUtil.getStorageInfo();
		for(BDStorageInfo si : storageInfoList){
			if(si.internal==false){
				triggerStorageAccessFramework();
			}
		}
	}

	private static final int REQUEST_CODE_STORAGE_ACCESS = 4600;
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void triggerStorageAccessFramework(){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean needStorageAccessPermission(){
		// True only when the app holds no persisted URI grant at all; a single grant for any tree
		// counts as enough.
		List<UriPermission> permissionsList = getContentResolver().getPersistedUriPermissions();
		
		BDLog.d(TAG, "list of Storage Access Framework permissions [");
		for(UriPermission p: permissionsList){
			BDLog.d(TAG, p.getUri().toString());
		}
		BDLog.d(TAG, "]");

		return (permissionsList.size()==0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// A cancelled picker or another request code is ignored, leaving any earlier saved URI in
		// place.
		if (requestCode == REQUEST_CODE_STORAGE_ACCESS 
				&& resultCode == Activity.RESULT_OK) {
			Uri treeUri = resultData.getData();
			BDLog.d(TAG, treeUri.toString());
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("pref_key_saf_uri", treeUri.toString());
			edit.commit();
			// Keep only the read/write grant flags
			final int takeFlags = resultData.getFlags()
					& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
			// A persistable grant keeps access to the tree after the app restarts, not just for
			// this result.
			getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
		}
	}

	private final static int REQUEST_CODE_ASK_PERMISSIONS_READ_EXTERNAL_STORAGE = 4601;
	private final static int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 4602;
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the read-storage code is handled here; any other code, including the write-storage
		// constant, goes to the superclass.
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS_READ_EXTERNAL_STORAGE: {
			// An empty grantResults array, as delivered for a cancelled request, counts as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				updateMediaFiles(false);
			} else {
				// permission denied
				Toast.makeText(this, "Storage Access Denied", Toast.LENGTH_LONG).show();
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Runs on every start, so the media scan repeats each time the activity becomes visible;
	    // true lets a rationale dialog come first when Android asks for one.
	    updateMediaFiles(true);
	    // Start the session and Pass in your API Key
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Server status is requested and the one-time name prompt may appear; then storage is
		// drawn at once and redrawn every ten seconds by the timer.
		requestFtpStatus();
		startWakeLock();
		checkAndGetDeviceNameFromUser();
		updateStorageInfo();
		startTimerUpdateStorageInfo();
	}

    @Override
    protected void onPause() {
    	// Paired with the start in onResume, so each resume has exactly one running timer.
    	stopTimerUpdateStorageInfo();
    	stopWakeLock();
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	// Registered in onCreate.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	BDLog.d(TAG, "onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.main_textview, menu);
        MenuItem item = menu.findItem(R.id.action_server_status_on_menu);
        // Cached for updateServerUptime, which draws nothing while this is still null, that is,
        // until the menu is first created.
        mTextViewServerStatusOnMenu = (TextView) item.getActionView().findViewById(R.id.textViewServerStatusOnMenu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every branch falls through to the superclass call, whose result is returned.
		if (id == R.id.action_help) {
			Intent intent = new Intent(this, ActivityHelpSlidePager.class);
			startActivity(intent);
		}else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, ActivitySettings.class);
			startActivity(intent);
		}else if (id == R.id.action_add_netdrive) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("IP Address of NetDrive PC");
	    	final EditText input = new EditText(this); 
	    	// Keys are limited to digits and dots, but no address format is checked, so an empty
	    	// or malformed string is passed on as typed.
	    	input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    	input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
	    	builder.setView(input);
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        mManualIpAddress = input.getText().toString();
	    	        onEnterManualIp(mManualIpAddress);
	    	    }
	    	});
	    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        dialog.cancel();
	    	    }
	    	});
	
	    	builder.show();        	
			
		}
		return super.onOptionsItemSelected(item);
	}

	private void checkAndGetDeviceNameFromUser(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to true, so the prompt appears on first run; it is cleared right after
		// the dialog is shown, so dismissing the dialog without an answer still stops later
		// prompts.
		boolean first = pref.getBoolean("key_device_name_unset", true);
		if(first){

			DialogFragmentGetText dialog = DialogFragmentGetText.newInstance(      
					"Please set your device name", 
					"This name will be used as a drive name in Windows. You can change this name in settings.", 
					Build.MODEL);
			dialog.show(getFragmentManager(), "device_name");
			
			// set false to not ask again
	        pref.edit().putBoolean("key_device_name_unset", false).commit();
		}
	}
	
	private void updateStorageInfo(){
		// Each reported storage redraws row 1 if internal, otherwise row 2; with several external
		// entries, the last one in the list ends up in row 2.
		List<BDStorageInfo> storageInfoList = BDStorageUtil.getStorageInfo();
		for(BDStorageInfo si : storageInfoList){
			BDLog.v(TAG, si.path + " internal " + si.internal);
			TextView textViewUsage = null;
			TextView textViewUsed = null;
			TextView textViewFree = null;
			if(si.internal){
				LinearLayout layoutMainStorageUsage = (LinearLayout)findViewById(R.id.layoutMainStorageUsage);
				layoutMainStorageUsage.setVisibility(View.VISIBLE);
				TextView textViewUsageTitle = (TextView)findViewById(R.id.textView1);
				textViewUsage = (TextView)findViewById(R.id.textViewUsage1);
				textViewUsed = (TextView)findViewById(R.id.textViewUsed1);
				textViewFree = (TextView)findViewById(R.id.textViewFree1);
			}else{
				LinearLayout layoutExtStorageUsage = (LinearLayout)findViewById(R.id.layoutExtStorageUsage);
				layoutExtStorageUsage.setVisibility(View.VISIBLE);
				TextView textViewUsageTitle = (TextView)findViewById(R.id.textView2);
				textViewUsage = (TextView)findViewById(R.id.textViewUsage2);
				textViewUsed = (TextView)findViewById(R.id.textViewUsed2);
				textViewFree = (TextView)findViewById(R.id.textViewFree2);
			}
		    long totalMBytes = si.totalMBytes;
		    long availableMBytes = si.availableMBytes;
		    long availableBytes = si.availableBytes;
		    long totalBytes = si.totalBytes;
	        
		    // Gigabytes here are decimal: 4,000,000,000 bytes shows as 4.0 GB.
		    float availableGBytes = ((float)availableBytes)/1000000000.0f;
		    float totalGBytes = ((float)totalBytes)/1000000000.0f;

		    long usedMBytes = totalMBytes - availableMBytes;
		    // The percentage is truncated: 28000 MB used of 32000 MB gives 87.5, stored as 87.
		    int usedPercent = (int)((float)usedMBytes/(float)totalMBytes*100.0);
		    
	        LinearLayout.LayoutParams paramsUsed = (LinearLayout.LayoutParams)textViewUsed.getLayoutParams();
	        // Used and free weights always sum to 100, so 87 percent splits the bar 87 to 13; at
	        // 90 percent or more the used cell turns red instead of green.
	        paramsUsed.weight = usedPercent;
	        textViewUsed.setLayoutParams(paramsUsed);
	        if(usedPercent >= 90)   textViewUsed.setBackgroundColor(0xffe16a65); // Color code #e16a65
            else                    textViewUsed.setBackgroundColor(0xff65ca49); // Color code #65ca49
	        LinearLayout.LayoutParams paramsFree = (LinearLayout.LayoutParams)textViewFree.getLayoutParams();
	        paramsFree.weight = 100-usedPercent;
	        textViewFree.setLayoutParams(paramsFree);
	        
	        String strUsage = String.format("%.1f GB of %.1f GB free", availableGBytes, totalGBytes);
	        textViewUsage.setText(strUsage);
		}
	}
	
	public void onEnterManualIp(String manualIpAddress){
		// The one address is wrapped in a list because the discoverer takes a list of addresses to
		// probe.
		ArrayList<String> arrayListManualIp = new ArrayList<>();
		arrayListManualIp.add(manualIpAddress);
		
		AsyncTaskDiscovererTcp discovererTcp = new AsyncTaskDiscovererTcp(getBaseContext(), this, arrayListManualIp);
		// The thread pool executor lets this probe run alongside other AsyncTasks, such as the
		// media scan, instead of waiting in the default serial queue.
		discovererTcp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}

	@Override
	public NetDriveDesktop addAnnouncedServer(NetDriveDesktop aNetdrive) {
		NetDriveDesktop returnedNetDriveDesktop = null; 
		// Returns null for a null desktop, or for a new one when adding more devices is turned
		// off; otherwise returns whatever the database helper gives back.
		if(aNetdrive==null) return null;
		
		BDLog.v(TAG, "addAnnouncedServer: " + aNetdrive.uniqueId());
		AirDriveDBHelper dbHelper = AirDriveDBManager.INSTANCE.getNetDriveDBHelper(this);
		boolean doCallUpdateClientList = false;
		// indexOf returns -1 when the unique id is not stored yet, which selects the add path.
		if(dbHelper.indexOf(aNetdrive.uniqueId()) == -1){
			BDLog.e(TAG, "New NetDrive found " + aNetdrive.uniqueId() );
			
	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    	boolean doNotAddMoreDevices = pref.getBoolean("pref_key_do_not_add_more_devices", false);
	
	    	if(doNotAddMoreDevices){
	    		// Do not add more devices to DB
	    		BDLog.e(TAG, "pref_key_do_not_add_more_devices is true. skip.");
	    		return null;
	    	}else{
	    		returnedNetDriveDesktop = dbHelper.addNetDriveDesktop(aNetdrive);
	    		doCallUpdateClientList = true;
	    	}
		}else{
    		returnedNetDriveDesktop = dbHelper.updateNetDriveDesktop(aNetdrive);
		}
		if(returnedNetDriveDesktop!=null){
			// Broadcast only when the database call returned a desktop; the flag is true for a
			// newly added one and false for an update of a known one.
			BDUtilBroadcast.broadcastUpdateClientList(this, doCallUpdateClientList);
		}
		return returnedNetDriveDesktop;
	}

	@Override
	public void tcpSearchFinished() {
	}

	@Override
	public void mediaListingFinished() {
		BDLog.d(TAG, ">> mediaListing Finished");
		// Storage figures are redrawn once the media scan finishes.
		updateStorageInfo();
	}
	
	private void startTimerUpdateStorageInfo(){
		// A fresh handler, task and Timer are made on each start, because a cancelled Timer cannot
		// schedule again.
		WeakReference<ActivityMain> ref = new  WeakReference<ActivityMain>(this);
		mHandler = new HandlerForUpdateStorageInfo(ref);
    	mTaskUpdateStorageInfo = new TimerTaskUpdateStorageInfo();
    	mTimer = new Timer(true);
    	if (mTimer != null) {
    		// The first tick comes 10 s after resume and then every 10 s; onResume has already
    		// drawn the panel once, so nothing is blank meanwhile.
    		mTimer.scheduleAtFixedRate(mTaskUpdateStorageInfo, 10000, 10000);
    	}
	}
	
	private void stopTimerUpdateStorageInfo(){
    	if (mTimer != null) {
    		mTimer.cancel();
    	}
	}
	
	/**
	 * Two pages, each a FragmentNetDriveList built for its position; titles are the section
	 * strings upper-cased in the default locale.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		private final String TAG = SectionsPagerAdapter.class.getSimpleName();
			
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BDLog.d(TAG, "getItem("+position+")");
			return FragmentNetDriveList.newInstance(position);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			}
			return null;
		}
	}


	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}
	
	private void init() {
		// With false, defaults are written only if this was never done before, so values the user
		// changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		initNotificationReceiver();
		
        BDServiceControl.startDiscoverer(this);
	}
	
	/**
	 * Scans media files only once READ_EXTERNAL_STORAGE is granted; below Android M that
	 * permission comes with install, so the scan starts at once.
	 */
	private void updateMediaFiles(boolean checkIfRationaleNeeded) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // When a rationale is due and checkIfRationaleNeeded is true, a dialog explains
                // first, and its OK reruns this method with false, which skips the dialog and goes
                // straight to the system request.
                if (checkIfRationaleNeeded && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                	BDLog.d(TAG, ">> Show an explanation to the user *asynchronously*");

                	// Show Dialog
                	AlertDialog.Builder builder = new AlertDialog.Builder(this);

                	builder.setTitle("Allow access external storage?");
                	builder.setMessage("Android OS will ask for your confirm.\nThis lets you access media files from your PC.");

                	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	    @Override
                	    public void onClick(DialogInterface dialog, int which) {
                	    	updateMediaFiles(false);
                	    }
                	});

                	builder.show();        	
                	return;
                }else{
                	// No explanation needed, we can request the permission.
                	BDLog.d(TAG, ">> requestPermissions");
                	// The answer arrives in onRequestPermissionsResult, which starts the scan on
                	// grant; returning here keeps the scan from running before then.
                	ActivityCompat.requestPermissions(this,
        					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
        					REQUEST_CODE_ASK_PERMISSIONS_READ_EXTERNAL_STORAGE);
                	return;
                }
            }
        }
   	  	// Permission Granted. Start AsyncTask.
		mTask = new AsyncTaskUpdateFiles(this, this);
		// Runs on the default serial AsyncTask queue, with this activity passed as both context
		// and listener.
		mTask.execute();
	}

	private void initNotificationReceiver(){
		// Only the two server actions pass the filter; the receiver is removed again in onDestroy.
		mReceiver = new NetDriveNotiReceiver(this);
		// Register to be notified when FTP server started/stopped
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.peldaria.netdrive.FTP_STARTED");
		filter.addAction("com.peldaria.netdrive.FTP_STOPPED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}


	private void requestFtpStatus() {
		BDServiceControl.requestStatusFtpServer(this);
	}

	private void startWakeLock(){
	}

	private void stopWakeLock(){
	}
	
	/**
	 * Invoked by NetDriveNotiReceiver for the two registered actions. BAD_PORT marks a stopped
	 * server. A start broadcast without a port extra also stores BAD_PORT.
	 */
	@Override
	public void localBroadcastMessageReceived(Intent data) {
		String action = data.getAction();
		BDLog.v(TAG, "netdriveNotiReceived with action: " + action);
		if (action.contentEquals("com.peldaria.netdrive.FTP_STARTED")) {
			int port = data.getIntExtra("port", BDConst.BAD_PORT);
			BDServiceControl.setPort(port);
			updateServerUptime();

		} else if (action.contentEquals("com.peldaria.netdrive.FTP_STOPPED")) {
			BDServiceControl.setPort(BDConst.BAD_PORT);
		}

		// Redrawn after either action, so a stop shows at once instead of at the next timer tick.
		updateServerUptime();
	}

	/**
	 * Shows "Server disabled" whenever the preference is off, whatever the actual state. Uptime is
	 * shown only for the started state.
	 */
	private void updateServerUptime(){	
		if(mTextViewServerStatusOnMenu!=null){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to true, so an unset preference shows the real server state.
			boolean server_on_off = pref.getBoolean("pref_key_server_on_off", true);
			if(!server_on_off){
				mTextViewServerStatusOnMenu.setText("Server disabled");
			}else if(BDServiceControl.getFtpServerState() == BDServiceControl.FTP_SERVER_STATE_STARTED){
				long serverStartTime = BDServiceControl.getFtpServerStartTime();
				long timeNow = System.currentTimeMillis();
				// Example: 90,061,000 ms splits into 1 day, 1 hour, 1 minute and 1 second, shown
				// as 1 day(s) 01:01:01; under a day, 3,725,000 ms shows as 01:02:05.
				long timeDiff = timeNow - serverStartTime;
		        long diffSeconds = timeDiff / 1000 % 60;
		        long diffMinutes = timeDiff / (60 * 1000) % 60;
		        long diffHours = timeDiff / (60 * 60 * 1000) % 24;
		        long diffDays = timeDiff / (24 * 60 * 60 * 1000);
		        String strDiff = "";
		        if(diffDays>0){
		        	strDiff = String.format("%d day(s) %02d:%02d:%02d", diffDays, diffHours, diffMinutes, diffSeconds);
		        }else{
		        	strDiff = String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
		        }
		        StringBuffer serverUptime = new StringBuffer("Server uptime ");
		        serverUptime.append(strDiff);
		        mTextViewServerStatusOnMenu.setText(serverUptime);
			}else{
	    		mTextViewServerStatusOnMenu.setText("Server stopped");
	    	}
		}
	}

	public void onTextInputFinished(String inputText) {
		
		// Null leaves the stored device name unchanged; any other text, empty included, is saved
		// as given.
		if(inputText != null){
			BDLog.e(TAG, inputText);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	
	        pref.edit().putString("pref_key_device_name", inputText).commit();
		}
	}

}
