/*
 * Serves the device's storage volumes over FTP on fixed port 22223, using Apache FtpServer's
 * native file system and the user manager from AirDriveGlobal.getNativeFtpUserManager. When that
 * manager is empty, startServer collects each path from BDStorageUtil.getStorageInfo.
 * addFtpUsersToUserManager then creates a userN and testN pair rooted at the Nth path.
 * createFtpServer builds the server with the netdrive ftplet and the fixed-port listener. After a
 * successful start, the bound port is stored and ftpStarted shows notification 1 with the Wi-Fi
 * address and port. ftpStopped replaces that notification with a stopped message, resets the port,
 * deletes every user and broadcasts the stop.
 */
package com.peldaria.airdrive.service;

import android.content.Context;
import android.os.Looper;

import com.peldaria.airdrive.AirDriveGlobal;
import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.ftp.AirDriveFtplet;
import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtil;
import com.peldaria.airdrive.util.BDUtilBroadcast;
import com.peldaria.airdrive.util.network.BDNetworkUtil;
import com.peldaria.airdrive.util.storage.BDStorageInfo;
import com.peldaria.airdrive.util.storage.BDStorageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ServiceFtpNative extends ServiceFtp
{

    private static final String TAG = ServiceFtpNative.class.getSimpleName();

    private static final String DEFAULT_LISTENER_NAME = "default";

    //
    // FTP Server
    //
    private FtpServer mMediaFtpServer = null;
    private FtpServer mNativeFtpServer = null;
    
    /**
     * Same values as the base class constants, so intents built with either set select the same
     * handler branch; sessionClosed is not overridden here and stays the base no-op.
     */
    public static final int COMMAND_START_FTP_SERVER = 1;
    public static final int COMMAND_STOP_FTP_SERVER = 2;
    public static final int COMMAND_RESTART_FTP_SERVER = 3;
    public static final int COMMAND_QUERY_FTP_SERVER_STATUS = 4;
    
    /**
     * Bound port while running; BDConst.BAD_PORT after ftpStopped.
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
     * A fixed port keeps the port part of the address shown in the notification the same across
     * restarts.
     */
    private static final int FTP_PORT = 22223;
    /**
     * Builds an enabled user with write access whose FTP root is homeDirectory; in Apache
     * FtpServer, zero login limits, transfer rates and idle time mean no limit.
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
    protected void addFtpUsersToUserManager( AirDriveUserManager userManager, ArrayList<String> paths )
        throws FtpException
    {
        // user_idx numbers each path's pair: for paths [/a, /b] this saves user0 and test0 for /a,
        // then user1 and test1 for /b, each with its own random UUID password.
        int user_idx = 0;
        // paths must not be null; an empty list adds no users, so the manager stays empty and the
        // next start tries again.
        for ( String homeDirectory : paths )
        {
            BDLog.i( TAG, "add user: user" + String.valueOf(user_idx) + " for " + homeDirectory );
            String username = "user" + String.valueOf(user_idx) ;
            String password = UUID.randomUUID().toString();
            BaseUser user = createOneFtpUser( username, password, homeDirectory );
            userManager.save( user );
            username = "test" + String.valueOf( user_idx );
            password = UUID.randomUUID().toString();
            user = createOneFtpUser( username, password, homeDirectory );
            userManager.save( user );
            user_idx ++;
        }
    }

    @Override
    protected DefaultFtpServer createFtpServer( UserManager argUserManager )
            throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
    
        serverFactory.setUserManager( argUserManager );
    
        // The factory's existing ftplets are logged and kept; "netdrive" is added to the same map,
        // which is set back on the factory.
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
                // use fixed port
        factory.setPort(FTP_PORT);
        Listener listener = factory.createListener();
        serverFactory.addListener( DEFAULT_LISTENER_NAME, listener );

        // With the native file system, each user's home directory on the device becomes that
        // user's FTP root.
        FileSystemFactory nativeFileSystemFactory = new NativeFileSystemFactory();
	    serverFactory.setFileSystem( nativeFileSystemFactory );

        // The cast relies on FtpServerFactory producing a DefaultFtpServer, whose getListener
        // startServer uses.
        return (DefaultFtpServer) serverFactory.createServer();
    }

    @Override
    protected FtpServer startServer(Context argContext) {
        BDLog.d(TAG, "startServer() BEGIN");

        DefaultFtpServer ftpServer = null;

        // Configure the ftp user manager and add users
        AirDriveUserManager userManager = AirDriveGlobal.INSTANCE.getNativeFtpUserManager();

        try
        {

            // Setup default user if there is none
            if (userManager.getAllUserNames().length == 0)
            {
                // Paths are gathered only when users must be created, one per storage volume in
                // the order BDStorageUtil reports them, and that order fixes the user numbering.
                ArrayList<String> paths = new ArrayList<String>();
                for (BDStorageInfo storage : BDStorageUtil.getStorageInfo()) {
                    paths.add(storage.path);
                }
                addFtpUsersToUserManager(userManager, paths);
            }
            BDLog.i(TAG, "ftp user added");

            ftpServer = createFtpServer(userManager);
            BDLog.i(TAG, "ftp server created");
        }
        catch (FtpException e)
        {
            BDLog.e(TAG, "FAILED TO CREATE FTP SERVER");
            e.printStackTrace();
            // A creation failure returns null without ftpStopped, so users already saved stay in
            // the manager.
            return (null);
        }

        try
        {
            // start the server
            ftpServer.start();
            BDLog.i(TAG, "ftp server started");
            // get current listener
            Listener listener = ftpServer.getListener(DEFAULT_LISTENER_NAME);
            // Read back from the started listener rather than copied from FTP_PORT.
            mPort = listener.getPort();
            // ftpStarted puts mPort in the notification and the broadcast, so it must be set
            // first.
            ftpStarted();
            BDLog.i(TAG, "ftp port number: " + mPort);
            BDServiceControl.setPort( mPort );
        }
        catch (FtpException e)
        {
            BDLog.e(TAG, "FAILED TO START FTP SERVER");
            // A start failure shows the stopped notification, clears the users and broadcasts the
            // stop.
            ftpStopped();
            e.printStackTrace();
            return (null);
        }
        BDLog.i(TAG, "WIFI Address: " + BDNetworkUtil.getWifiAddress( getApplicationContext() ));
        BDLog.d(TAG, "startServer() END");
        return ( ftpServer);
    }

    @Override
    protected void sendNotiFtpStarted()
    {
        BDLog.d( TAG, "sendNotiFtpStarted" );
        // Broadcasts through the application context with the current mPort.
        BDUtilBroadcast.broadcastFtpStarted( getApplicationContext(), mPort );
    }

    @Override
    protected void sendNotiFtpStopped()
    {
      BDLog.d( TAG, "sendNotiFtpStopped" );
      BDUtilBroadcast.broadcastFtpStopped( getApplicationContext() );
    }

    /**
     * Callback method after FTP server starts
     * Show the notification with the server address
     * 
     */
    @Override
    protected void ftpStarted()
    {
        BDLog.i(TAG, "FTP started on port " + mPort);
        // Notification id 1 is shared with ftpStopped, which overwrites it with the stopped text
        // instead of removing it.
        BDUtil.statusBarNotification( 1, this, "Server started on " + BDNetworkUtil.getWifiAddress( getApplicationContext() ) + ":" + mPort );

        sendNotiFtpStarted();
    }

    /**
     * Callback method after FTP server stops
     * Update the notification
     * And deletes all users from UserManager
     */
    @Override
    protected void ftpStopped()
    {
        BDLog.i(TAG, "FTP stopped");

        BDUtil.statusBarNotification( 1, this, "Server stopped" );
        // Reset before the broadcast so mPort no longer holds the old port once the stop is
        // announced.
        mPort = BDConst.BAD_PORT;

        AirDriveUserManager userManager = AirDriveGlobal.INSTANCE.getNativeFtpUserManager();
        // Clearing users makes the next startServer rebuild them from the current storage list,
        // with new passwords.
        userManager.deleteAll();

        sendNotiFtpStopped();
    }
}
