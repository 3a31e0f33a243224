/*
 * Serves device media over FTP on a port the system chooses, using MediaFileSystemFactory and the
 * user manager from AirDriveGlobal.getUserManager. The base handler calls startServer. It adds two
 * users if the manager is empty, builds the server through createFtpServer, starts it and reads
 * the bound port into mPort. It then calls ftpStarted, which posts notification 0, marks
 * BDServiceControl started and broadcasts the port. ftpStopped reverses this: it cancels the
 * notification, marks the state stopped, resets mPort, deletes every user and broadcasts the stop,
 * so the next start creates users with new random passwords.
 */
package com.peldaria.airdrive.service;

import android.content.Context;
import android.os.Looper;

import com.peldaria.airdrive.AirDriveGlobal;
import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.ftp.AirDriveFtplet;
import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.ftp.filesystem.mediafs.MediaFileSystemFactory;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtil;
import com.peldaria.airdrive.util.BDUtilBroadcast;
import com.peldaria.airdrive.util.network.BDNetworkUtil;
import com.peldaria.airdrive.util.storage.BDStorageInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ServiceFtpMedia extends ServiceFtp
{
	private static final String	TAG = ServiceFtpMedia.class.getSimpleName();

	/**
	 * Port 0 lets the listener bind any free port.
	 */
	private static final int FTP_PORT = 0;

    private static final String DEFAULT_LISTENER_NAME = "default";

	//
	// FTP Server
	//
	private FtpServer mMediaFtpServer = null;

    /**
     * Kept so sessionClosed can inspect the listener's active sessions; each createFtpServer call
     * replaces it.
     */
    private Listener mListener;
    
    /**
     * Holds the bound port while running and BDConst.BAD_PORT after ftpStopped; sendNotiFtpStarted
     * broadcasts this value.
     */
    public int mPort;


    //
    // Storage
    //
    private List<BDStorageInfo> mStorageList;

    //
    // Handler
    //
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * Builds an enabled user rooted at homeDirectory with write access; in Apache FtpServer a zero
     * for the login limits, the transfer rates and the idle time means no limit.
     */
    @Override
    protected BaseUser createOneFtpUser( String username, String password, String homeDirectory ) {
        BaseUser user = new BaseUser();
    	user.setName( username );
    	user.setPassword( password );
    	user.setHomeDirectory(homeDirectory);
    	user.setEnabled(true);

    	List<Authority> authorities = new ArrayList<Authority>();

    	authorities.add(new WritePermission());
    	int maxLogin = 0;
    	int maxLoginPerIP = 0;
    	authorities.add(new ConcurrentLoginPermission(maxLogin, maxLoginPerIP));
    	int uploadRate = 0;
    	int downloadRate = 0;
    	authorities.add(new TransferRatePermission(downloadRate, uploadRate));
    	user.setAuthorities(authorities);
    	user.setMaxIdleTime(0);
    	return(user);
    }

    @Override
	protected void addFtpUsersToUserManager( AirDriveUserManager userManager, ArrayList<String> storageList ) throws FtpException {
    	// 지금은 외장 스토리지 상관없이 sdcard 하나만 취급
    	// 무조건 user0이랑 test0만 등록
    	String homeDirectory = "/";
	    // storageList is never read, so the null passed by startServer is accepted; both users
	    // share the root directory.
	    String username = "user0";
    	// Passwords are random UUID strings made on each call, so they differ every time the
    	// manager is refilled after ftpStopped.
    	String password = UUID.randomUUID().toString();
    	BaseUser user = createOneFtpUser( username, password, homeDirectory );
    	userManager.save(user);
	    username = "test0";
    	password = UUID.randomUUID().toString();
    	user = createOneFtpUser( username, password, homeDirectory );
    	userManager.save(user);
    }

    

    @Override
    protected DefaultFtpServer createFtpServer( UserManager userManager ) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();

	    serverFactory.setUserManager( userManager );

    	// The factory's existing ftplets are logged and kept; "netdrive" is added to the same map,
    	// which is then set back on the factory.
    	Map<String, Ftplet> ftplets = serverFactory.getFtplets();
	    BDLog.d( TAG, "ftplet count " + ftplets.size() );
    	Iterator<Map.Entry<String, Ftplet>> ftplets_it = ftplets.entrySet().iterator();
	    while ( ftplets_it.hasNext() )
	    {
		    Map.Entry<String, Ftplet> ftplet_ent = ftplets_it.next();
		    BDLog.i( TAG, "ftplet " + ftplet_ent.getKey() );
	    }

	    AirDriveFtplet netdriveFtplet = new AirDriveFtplet(this);
	    ftplets.put( "netdrive", netdriveFtplet );
    	serverFactory.setFtplets( ftplets );

    	ListenerFactory factory = new ListenerFactory();
	    factory.setPort(FTP_PORT);
	    // just use dynamic
	    mListener = factory.createListener();
	    serverFactory.addListener(DEFAULT_LISTENER_NAME, mListener);

	    FileSystemFactory mediaFileSystemFactory = new MediaFileSystemFactory();
    	serverFactory.setFileSystem( mediaFileSystemFactory );

	    // The cast relies on FtpServerFactory producing a DefaultFtpServer, whose getListener
	    // startServer needs.
	    return (DefaultFtpServer) serverFactory.createServer();
    }
    
    @Override
    protected FtpServer startServer( Context argContext ) {
		BDLog.d( TAG, "startServer() BEGIN" );

		DefaultFtpServer ftpServer = null;
	    AirDriveUserManager userManager = AirDriveGlobal.INSTANCE.getUserManager();
		try {
			// Setup default user if there is none
			if ( userManager.getAllUserNames().length == 0 ) {
			    // Users are added only when the manager is empty, so a start after ftpStopped
			    // cleared it refills it, while existing users are reused as they are.
			    addFtpUsersToUserManager( userManager, null );
	        }
			BDLog.i( TAG, "ftp user added" );

		    ftpServer = createFtpServer(userManager);
			BDLog.i( TAG, "ftp server created" );
		} catch ( FtpException e ) {
			BDLog.e( TAG, "FAILED TO CREATE FTP SERVER" );
			e.printStackTrace();
			// A creation failure returns null without calling ftpStopped, so no stopped broadcast
			// is sent and any saved users remain.
			return(null);
		}

		try
		{
		    ftpServer.start();
			BDLog.i( TAG, "ftp server started" );

		    Listener listener = ftpServer.getListener( DEFAULT_LISTENER_NAME );
		    // Read after start because, with port 0, only the started listener knows which port it
		    // bound.
		    mPort = listener.getPort();

	        // ftpStarted broadcasts mPort, so the port must be stored before this call.
	        ftpStarted();
		    BDLog.i(TAG, "ftp port number: " + mPort );
	        BDServiceControl.setPort( mPort );
		}
		catch ( FtpException e )
		{
			BDLog.e( TAG, "FAILED TO START FTP SERVER" );

	        // A start failure still runs the stop path, so receivers see the stopped state and the
	        // next start recreates the users.
	        ftpStopped();

			e.printStackTrace();
			return(null);
		}
		BDLog.i( TAG, "WIFI Address: " + BDNetworkUtil.getWifiAddress( getApplicationContext() ) );
		BDLog.d( TAG, "startServer() END" );
		return( ftpServer );
	}

    @Override
    protected void sendNotiFtpStarted()
    {
        BDLog.d( TAG, "sendNotiFtpStarted" );
        BDUtilBroadcast.broadcastFtpStarted( this, mPort );
    }

    @Override
    protected void sendNotiFtpStopped()
    {
      BDLog.d( TAG, "sendNotiFtpStopped" );
      BDUtilBroadcast.broadcastFtpStopped( this );
    }

    /**
	 * Callback method after FTP server starts 
	 * Update the server state object and set the notification
	 */
	@Override
    protected void ftpStarted()
	{
		BDLog.i( TAG, "FTP started on port " + mPort );
	
	    // Notification id 0 is the one ftpStopped cancels.
	    BDUtil.statusBarNotification( 0, this, "AirDrive Server started" );
	    BDServiceControl.setFtpServerState(BDServiceControl.FTP_SERVER_STATE_STARTED);

	    sendNotiFtpStarted();
	}

	/**
	 * Callback method after FTP server stops
	 * Update the server state object and remove the notification
	 * And deletes all users from UserManager
	 */
	@Override
    protected void ftpStopped()
	{
		BDLog.i(TAG,"FTP stopped");

		BDUtil.cancelStatusBarNotification(0, this);
		BDServiceControl.setFtpServerState(BDServiceControl.FTP_SERVER_STATE_STOPPED);
		// Reset before the stop broadcast so mPort holds no stale port once the stop is announced.
		mPort = BDConst.BAD_PORT;

		AirDriveUserManager userManager = AirDriveGlobal.INSTANCE.getUserManager();
		userManager.deleteAll();

		sendNotiFtpStopped();
	}

	@Override
	public void sessionClosed() {
		super.sessionClosed();
		// A missing, suspended or stopped listener is not checked; otherwise the method only logs
		// when no session remains active.
		if ( mListener == null || mListener.isSuspended() || mListener.isStopped() ) return;

		final Set<FtpIoSession> sessions = mListener.getActiveSessions();

		if(sessions.size() == 0){
			BDLog.i(TAG, "no sessions active");
		}

	}
}
