/*
 * Builds notifications with a fixed channel and small icon and wraps them in StatusBarNotification
 * objects carrying this process's uid, pid and user. They are handed to onNotificationPosted
 * directly, without going through a notification manager.
 */
package com.cyvinor.smarthistorynotify;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;

/**
 * Plays the system's part: creates the real listener and hands it notifications built as the
 * system builds them.
 */
class Notify {

    static NotificationsListener listener() {
        // Building through Robolectric runs the service's onCreate, so the listener is ready to
        // take posts.
        return Robolectric.buildService(NotificationsListener.class).create().get();
    }

    static Notification.Builder builder(Context context, CharSequence title, String text) {
        return new Notification.Builder(context, "history")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text);
    }

    static void post(NotificationsListener listener, String packageName, String tag,
                     Notification notification, long postTime) {
        // Uses notification id 1 and the package as both package and op package. The postTime
        // decides the stored time, so tests can file posts under any day.
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, tag,
                Process.myUid(), Process.myPid(), notification, Process.myUserHandle(), null, postTime));
    }

    static void post(NotificationsListener listener, String packageName, String title, String text, long postTime) {
        post(listener, packageName, null, builder(listener, title, text).build(), postTime);
    }
}
