/*
 * Drives the history list's rows and group headers through MainActivity. Long-pressing a message
 * row opens a list of options: the first copies the message, and the second deletes it after
 * confirmation. Tapping an app icon either launches that app or shows an install toast. Records
 * come from Notify posting into the real listener, so each test checks what the database then
 * holds.
 */
package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExpandableListAdapterTest {

    private NotificationsListener listener;
    /**
     * All posts share one timestamp, so each expected time text can be computed once with
     * AppData.convertDate.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        listener = Notify.listener();
    }

    /**
     * Expands every group and lets the main looper lay the list out. It then returns the first row
     * on screen whose txtMessage equals the text, or null if none does. Only rows the list has
     * actually created are searched, so the target must be visible.
     */
    private static View row(MainActivity activity, String message) {
        ExpandableListView list = activity.findViewById(R.id.list);
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            list.expandGroup(group);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtMessage);
            if (text != null && text.getText().toString().equals(message)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Long-presses the row's layout, then clicks that position in the newest AlertDialog's list (0
     * copies and 1 deletes in these tests). The looper idle runs the handling the click posted.
     */
    private static void choose(View row, int option) {
        row.findViewById(R.id.layout).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressCopiesAMessageOrDeletesItAlone() throws Exception {
        Notify.post(listener, "com.example.chat", "Ann", "First", now);
        Thread.sleep(2);
        Notify.post(listener, "com.example.chat", "Ann", "Second", now);
        Thread.sleep(2);
        Notify.post(listener, "com.example.mail", "Bob", "Lunch", now);
        MainActivity activity = MainActivityTest.start();
        String time = AppData.convertDate(now);

        choose(row(activity, "Second"), 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the time, title and message on separate lines, e.g. "05/03/2021
        // 10:00\nAnn\nSecond".
        assertEquals(time + "\nAnn\nSecond", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_text), ShadowToast.getTextOfLatestToast());

        choose(row(activity, "Second"), 1);
        MainActivityTest.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting one chat message keeps the other chat message and the mail message, so two of
        // the three records remain and the chat group drops to one row.
        assertEquals(2, MainActivityTest.stored(activity).size());
        ExpandableListAdapter adapter = MainActivityTest.adapter(activity);
        assertEquals(1, adapter.getSizeByGroup(adapter.getGroup().indexOf("com.example.chat")));
        assertEquals(activity.getString(R.string.message_deleted), ShadowToast.getTextOfLatestToast());

        // Deleting the only mail message removes its whole group, leaving just the chat group.
        choose(row(activity, "Lunch"), 1);
        MainActivityTest.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("com.example.chat"), adapter.getGroup());
    }

    @Test
    public void tappingAnAppIconOpensTheAppOrAsksToInstallIt() {
        // Only com.example.chat gets a launcher activity, so the two icon taps below take
        // different branches.
        ComponentName main = new ComponentName("com.example.chat", "com.example.chat.Main");
        ShadowPackageManager packages = shadowOf(listener.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        Notify.post(listener, "com.example.chat", "Ann", "Hi there", now);
        Notify.post(listener, "com.example.mail", "Bob", "Lunch", now);
        MainActivity activity = MainActivityTest.start();
        ExpandableListAdapter adapter = MainActivityTest.adapter(activity);
        ExpandableListView list = activity.findViewById(R.id.list);

        // getGroupView is called with no view to reuse, so the click goes to a freshly built
        // header.
        adapter.getGroupView(adapter.getGroup().indexOf("com.example.chat"), false, null, list)
                .findViewById(R.id.imgApp).performClick();
        assertEquals(main, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());

        adapter.getGroupView(adapter.getGroup().indexOf("com.example.mail"), false, null, list)
                .findViewById(R.id.imgApp).performClick();
        assertEquals(activity.getString(R.string.app_install), ShadowToast.getTextOfLatestToast());
        // An app that is not installed must start nothing as well as show the toast.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
