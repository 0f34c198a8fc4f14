/*
 * Restarts NotificationsListener by pointing the received broadcast intent at it and starting it
 * as a wakeful service.
 */
package com.cyvinor.smarthistorynotify;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 *
 * Upon boot up of device, start the {@link NotificationsListener} again
 */

public class Boot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                NotificationsListener.class.getName());
        // Reuses the incoming intent with only its component replaced, so its extras reach the
        // service; the wake lock stays held until the service releases it.
        WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
