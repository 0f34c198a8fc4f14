/*
 * Checks once, when created, whether NotificationsListener is running in this app's own process.
 * If it is not, the service disables and then re-enables the listener component through
 * PackageManager. The service is sticky and does no work per start command, and it refuses
 * binding. The check is skipped entirely when the system returns no running-service list.
 */
package com.cyvinor.smarthistorynotify;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class NotificationCollectorMonitorService extends Service {

    //Variables
    private static final String TAG = NotificationCollectorMonitorService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate() called");
        ensureCollectorRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after it is killed, which runs the onCreate check
        // again; start requests themselves do nothing.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void ensureCollectorRunning() {

        ComponentName collectorComponent = new ComponentName(this, NotificationsListener.class);
        Log.e(TAG, "ensureCollectorRunning Collector Component: " + collectorComponent);

        boolean collectorRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will report; newer Android releases
        // report only the caller's own services.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        // With a null list the service only logs and does not toggle the listener.
        if (runningServices == null) {
            Log.e(TAG, "ensureCollectorRunning() Running Services is Null");
        } else {

            for (ActivityManager.RunningServiceInfo service : runningServices) {

                if (service.service.equals(collectorComponent)) {
                    Log.e(TAG, "ensureCollectorRunning service - pid: " + service.pid + ", currentPID: "
                            + Process.myPid() + ", clientPackage: " + service.clientPackage + ", clientCount: "
                            + service.clientCount + ", clientLabel: " + ((service.clientLabel == 0) ? "0" : "("
                            + getResources().getString(service.clientLabel) + ")"));
                    // A matching entry counts as running only if its pid is this process's pid; a
                    // match in another process leaves collectorRunning false.
                    if (service.pid == Process.myPid()) {
                        collectorRunning = true;
                    }
                }
            }

            if (collectorRunning) {
                Log.e(TAG, "ensureCollectorRunning: collector is running");
            } else {
                Log.e(TAG, "ensureCollectorRunning: collector not running, reviving...");
                toggleNotificationListenerService();
            }
        }
    }

    private void toggleNotificationListenerService() {
        Log.e(TAG, "toggleNotificationListenerService() called");
        ComponentName thisComponent = new ComponentName(this, NotificationsListener.class);
        // Enabling comes last, so the component ends up enabled. DONT_KILL_APP keeps this process
        // alive through both state changes.
        getPackageManager().setComponentEnabledSetting(
                thisComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        getPackageManager().setComponentEnabledSetting(
                thisComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
