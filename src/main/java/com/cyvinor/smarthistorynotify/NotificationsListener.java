/*
 * Receives posted notifications once the user has granted listener access, skips ongoing ones, and
 * stores the rest through DBHelper.registraLog as AppData records. A notification with inbox-style
 * lines becomes one record per non-empty line; any other notification becomes one record holding
 * its main text. On creation the service forces its own component enabled, and it starts itself
 * again from onDestroy and onTaskRemoved. The removal, connect and disconnect callbacks only log.
 */
package com.cyvinor.smarthistorynotify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationsListener extends NotificationListenerService {

    String TAG = NotificationsListener.class.getSimpleName();
    DBHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Service Created");

        // make sure ListenerService is on at all times
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, NotificationsListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Set on creation and used by onNotificationPosted for every record it stores.
        dbHelper = DBHelper.GetUtilDb(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O_MR1)
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Ongoing notifications, those flagged as ongoing events, are never stored.
        if (!sbn.isOngoing()) {

            Log.e(TAG, "====================================");
            Log.e(TAG, "ID. " + sbn.getId());
            Log.e(TAG, "App Data. " + sbn.getPackageName());
            Log.e(TAG, "Time. " + AppData.convertDate(sbn.getPostTime()));

            // Ticker and tag default to empty strings, so no null reaches AppData from these two
            // fields.
            String ticker = "";
            if (sbn.getNotification().tickerText != null) {
                ticker = sbn.getNotification().tickerText.toString();
            }

            String tag = "";
            if (sbn.getTag() != null) {
                tag = sbn.getTag();
            }

            Log.e(TAG, "Tag. " + tag);

            Bundle extras = sbn.getNotification().extras;
            String title = "";

            // "android.title" is Notification.EXTRA_TITLE, a plain or styled CharSequence; the title
            // stays empty when the extra is missing.
            if (extras.getCharSequence("android.title") != null) {
                title = extras.getCharSequence("android.title").toString();
            }

            // The "" default also covers a missing or null text extra, so toString always has a
            // value.
            String text = extras.getCharSequence("android.text", "").toString();

            // Separate lines of an inbox-style notification, if any
            CharSequence[] cs = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            //Assign the values
            AppData appData = new AppData();
            // One AppData object is reused for every record of this notification, and only its
            // message changes between registraLog calls.
            appData.setId(sbn.getId());
            appData.setPackageName(sbn.getPackageName());
            appData.setTicker(ticker);
            appData.setTag(tag);
            appData.setTime(AppData.convertDate(sbn.getPostTime()));
            appData.setTitle(title);

            // With no inbox lines, exactly one record is stored, even when the text is empty.
            if (cs == null || cs.length == 0) {
                appData.setMessage(text);
                dbHelper.registraLog(appData);

            } else if (cs.length > 0) {
                // In this branch the main text is not stored. Three lines with one empty give two
                // records, and index logs 1 then 2.
                int index = 0;

                for (CharSequence msg : cs) {

                    if (!TextUtils.isEmpty(msg)) {
                        appData.setMessage(msg.toString());
                        dbHelper.registraLog(appData);
                        index++;

                        Log.e(TAG, "Message (" + index + ")");
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removing a notification does not touch the stored history.
        Log.e(TAG, "Notification Removed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Delegating to super returns the listener binder the system needs in order to deliver
        // notifications.
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Service Started");

        // START_STICKY: the system restarts the service with a null intent if it gets killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Service Destroy");
        // Starts the service again when it is destroyed, using the same explicit intent and action
        // that MainActivity uses.
        Intent mIntent = new Intent(this, NotificationsListener.class);
        mIntent.setAction("android.service.notification.NotificationListenerService");
        startService(mIntent);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTask Removed");
        // Also starts the service again when the app's task is removed, using the same intent as
        // onDestroy.
        Intent mIntent = new Intent(this, NotificationsListener.class);
        mIntent.setAction("android.service.notification.NotificationListenerService");
        startService(mIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onListenerConnected() {
        //Called when the listener is connected to the listener service.
        super.onListenerConnected();
        Log.e(TAG, "Service Connected");
    }

    @Override
    public void onListenerDisconnected() {
        //Called when the listener's connection to the listener service has been lost.
        super.onListenerDisconnected();
        Log.e(TAG, "Service Disconnected");
    }
}
