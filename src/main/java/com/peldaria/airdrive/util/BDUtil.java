package com.peldaria.airdrive.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.peldaria.airdrive.R;
import com.peldaria.airdrive.ui.ActivityMain;

import java.io.File;

public class BDUtil {
    private static final int KILOBYTE = 1024;

    private static final String TAG = BDUtil.class.getSimpleName();

    public static void cancelStatusBarNotification(int notificationId, Context context) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    public static void statusBarNotification(int notificationId, Context context, String message) {
        boolean noti = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_statusbar_notification", true);
        if (noti) {
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                        .setSmallIcon(R.drawable.airdrive_bw)
	                        .setContentTitle("AirDrive")
	                        .setContentText(message)
	                        .setAutoCancel(true);
	        Intent resultIntent = new Intent(context, ActivityMain.class);
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	        stackBuilder.addParentStack(ActivityMain.class);
	        stackBuilder.addNextIntent(resultIntent);
	        PendingIntent resultPendingIntent =
	                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(resultPendingIntent);
	        NotificationManager mNotificationManager =
	            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * @brief Execute a {@link AsyncTask} in Parallel.
     * @param task the {@link AsyncTask} for the execution.
     * @param params the {@link Bundle} for the parameters of the {@link AsyncTask}.
     */
    @SuppressLint("NewApi")
	public static void executeTaskInParallel(AsyncTask task, Bundle params){
        if (BDUtil.hasHoneycomb()) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else {
            task.execute(params);
        }
    }

    /*validate your input string with regex in java (pattern class)*/
    public static boolean isPcIdValid(String pc_id) {
        return pc_id != null && pc_id.matches("[A-Za-z0-9]*");
    }

    /**
     * @brief Checks that Honeycomb enabled functions can be safely used.
     *   allows access <=> is at least Honeycomb or higher
     * @return true if current SDK level support Honeycomb.
     */
    
    public static boolean hasHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
    * @brief Refresh the Android Media "Gallery" with the added media.
    * Updates MediaScanner with the new file that was just added.
    *
    * @param ctx Android Context
    * @param dir path of the file to scan
    */
    public void scanMedia(Context ctx, String dir) {
        File file = new File(dir);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        ctx.sendBroadcast(scanFileIntent);
    }
    
    /**
    * @brief Refresh the Android Media "Gallery" with the added media.
    * Updates MediaScanner with the new file that was just added.
    *
    * @param ctx Android Context
    * @param file the file to scan
    */
    public void scanMedia(Context ctx, File file) {
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        ctx.sendBroadcast(scanFileIntent);
    }

    /**
     * @brief Returns the version of an application.
     * @param context the application context.
     * @return Version Name if found else an empty string is returned
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDLog.e("tag", e.getMessage());
        }
        return version;
    }
}
