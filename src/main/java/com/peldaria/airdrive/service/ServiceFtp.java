/*
 * Runs an embedded Apache FtpServer inside an Android service and leaves server setup, user
 * creation and status broadcasts to subclasses. Each start request arrives in onStartCommand. It
 * copies the intent's integer "command" extra into a Message and posts it to ServiceHandler, which
 * runs on a background HandlerThread created in onCreate. Start, stop, restart, status and
 * session-closed commands therefore run one at a time, off the main thread. The running server is
 * held in mFtpServer. It is set from startServer's return value and cleared by stopServer, which
 * then calls ftpStopped.
 */
package com.peldaria.airdrive.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.storage.BDStorageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * ServiceFtp: This class is the background service that runs the FTP server.
 */
public abstract class ServiceFtp extends Service
{
	protected static final String TAG = ServiceFtp.class.getSimpleName();


	// Service commands
	protected static final String DEFAULT_LISTENER_NAME = "default";
	/**
	 * Command codes carried in the "command" intent extra and compared with msg.arg1 in
	 * ServiceHandler.
	 */
	public static final int COMMAND_START_FTP_SERVER = 1;
	public static final int COMMAND_STOP_FTP_SERVER = 2;
	public static final int COMMAND_RESTART_FTP_SERVER = 3;
	public static final int COMMAND_QUERY_FTP_SERVER_STATUS = 4;
	public static final int COMMAND_SESSION_CLOSED = 5;
	
	protected Looper mServiceLooper;
    protected ServiceFtp.ServiceHandler mServiceHandler;
    protected int mPort;

    /**
     * Null until a server starts, after a failed create or start (startServer returns null), and
     * after stopServer; the status query treats null the same as a stopped server.
     */
    protected FtpServer mFtpServer = null;
    protected List<BDStorageInfo> mStorageList;
    
    /**
     * Builds and starts the server and returns it, or null on failure; the handler stores the
     * result directly in mFtpServer.
     */
    protected abstract FtpServer startServer( Context argContext );

    protected abstract void addFtpUsersToUserManager( AirDriveUserManager userManager, ArrayList<String> storageList ) throws FtpException;
    
    protected abstract DefaultFtpServer createFtpServer( UserManager argUserManager ) throws FtpException;
    
    protected abstract BaseUser createOneFtpUser( String username, String password, String directory );
    
    /**
     *
     *  Utility methods
     *
    **/
    
    /**
     * Stop the server
     */
    protected void stopServer()
    {
		BDLog.d( TAG, "stopServer() BEGIN" );
	
	    // With no server there is nothing to stop, so ftpStopped is skipped and no stopped
	    // callback or broadcast goes out.
	    if ( mFtpServer == null ) {
	        BDLog.w( TAG, "ftp server is null" );
	    } else {
	        mFtpServer.stop();
	        // Cleared before ftpStopped so the field no longer refers to the stopped server when
	        // the callback broadcasts.
	        mFtpServer = null;
	        ftpStopped();
	    }
	
	    BDLog.d( TAG, "stopServer() END" );
    	return;
    }

    protected void restartServer( Context argContext ) {
		BDLog.d( TAG, "restartServer() BEGIN" );

		// Stopping first runs ftpStopped, which in both subclasses clears the user manager, so
		// startServer finds it empty and creates users again with fresh passwords.
		stopServer();
		mFtpServer = startServer(argContext);

		BDLog.d( TAG, "restartServer() END" );
    }
    
    /**
     * ServiceHandler: This is a lightweight wrapper class over a HandlerThread that is simply a
     * convenience class to ease communication with the background service.
     *
     */
    protected final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Handle the messages from the activity
         */
        @Override
        public void handleMessage(Message msg)
        {
            BDLog.d( TAG, "handleMessage " + msg.arg1 );
            
            // Every branch runs on the HandlerThread's looper, so a restart cannot interleave with
            // a stop or a status query.
            if ( msg.arg1 == COMMAND_START_FTP_SERVER )
            {
                mFtpServer = startServer( getApplicationContext() );
            }
            else if( msg.arg1 == COMMAND_STOP_FTP_SERVER )
            {
                stopServer();
            }
            else if( msg.arg1 == COMMAND_RESTART_FTP_SERVER )
            {
                restartServer( getApplicationContext() );
            }
            else if ( msg.arg1 == COMMAND_QUERY_FTP_SERVER_STATUS )
            {
            	// A null server and a stopped server both give the stopped broadcast; only a live
            	// server gives the started one.
            	if ( mFtpServer == null )
            	{
            		sendNotiFtpStopped();
            	}
            	else if ( mFtpServer.isStopped() )
            	{
            		sendNotiFtpStopped();
            	}
            	else
            	{
            		sendNotiFtpStarted();
            	}
            }
            else if ( msg.arg1 == COMMAND_SESSION_CLOSED )
            {
            	sessionClosed();
            }
            else
            {
            	BDLog.e( TAG, "Unknown command: " + msg.arg1 );
            }
        }
    }

    /**
     * No-op by default; COMMAND_SESSION_CLOSED reaches it through the handler, and subclasses may
     * override it.
     */
    public void sessionClosed() {
    }

    protected abstract void sendNotiFtpStarted();
    protected abstract void sendNotiFtpStopped();
    /**
	 * Callback method after FTP server starts 
	 */
    protected abstract void ftpStarted();

    /**
	 * Callback method after FTP server stops
	 */
    protected abstract void ftpStopped();
	
    /**
     *
     * Service life-cycle methods
     *
    **/

	/**
	 * Handle initial service creation
	 */
	@Override
    public void onCreate()
	{
	    BDLog.d(TAG, "onCreate()");
	
	    // Start up the thread running the service. Note that we create a
	    // separate thread because the service normally runs in the process's
	    // main thread, which we don't want to block.
	    HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
	    thread.start();
	
	    // getLooper waits until the thread has prepared its looper, which is why start() must run
	    // first.
	    mServiceLooper = thread.getLooper();
	    mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	/**
	 * Handle service requests
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BDLog.d(TAG, "onStartCommand: startId = " + String.valueOf(startId));
        
        BDLog.d(TAG, "Send message to handler");
        // Each failed check here only logs; the command is dropped and START_STICKY is still
        // returned.
        if ( mServiceHandler == null )
        {
        	BDLog.e( TAG, "mServiceHandler is null" );
        }
        else
        {
        	// Under START_STICKY the system may recreate the service after killing it and deliver
        	// a null intent, which carries no command and is skipped.
        	if ( intent == null )
        	{
        		BDLog.e( TAG, "intent is null" );
        	}
        	else
        	{
        		Message msg = mServiceHandler.obtainMessage();
        		if ( msg == null )
        		{
        			BDLog.e( TAG, "obtainMessage() returned null" );
        		}
        		else
        		{
	        		// A missing extra yields -1, which matches no command and is logged as unknown
	        		// by the handler.
	        		msg.arg1 = intent.getIntExtra( "command", -1 );
		            mServiceHandler.sendMessage( msg );
        		}
        	}
        }

        return Service.START_STICKY;
    }

	/**
	 * Handle service shutdown status
	 */
	@Override
    public void onDestroy()
	{
	    BDLog.d( TAG, "Service stopped" );
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service only through start intents.
		return null;
	}
}
