/*
 * Checks the three paths that keep the notification listener running: a boot broadcast starts it,
 * destroying it starts it again, and MainActivity starts a monitor service that re-enables the
 * listener component after it has been disabled.
 */
package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerKeepAliveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName listener = new ComponentName(app, NotificationsListener.class);

    @Test
    public void bootStartsTheListenerThroughTheManifestReceiver() {
        // Sent through the application so that any receiver the manifest registers for boot gets
        // it. Idling the looper delivers the broadcast before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(listener, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void destroyingTheListenerStartsItAgain() {
        Robolectric.buildService(NotificationsListener.class).create().destroy();

        assertEquals(listener, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void mainActivityStartsTheMonitorWhichRevivesTheListener() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication shadowApp = shadowOf(app);
        List<ComponentName> started = new ArrayList<>();
        // Drains every queued service start, since the activity may start several services and the
        // monitor need not come first.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            started.add(intent.getComponent());
        }
        assertTrue(started.contains(new ComponentName(app, NotificationCollectorMonitorService.class)));

        PackageManager pm = app.getPackageManager();
        // The listener is disabled first, so the check below shows that creating the monitor
        // turned it back on.
        pm.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Robolectric.buildService(NotificationCollectorMonitorService.class).create();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
    }
}
