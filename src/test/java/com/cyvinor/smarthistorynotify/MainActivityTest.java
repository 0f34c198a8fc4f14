/*
 * Exercises MainActivity end to end with records posted through the real listener. The tests cover
 * the empty state, today's grouped list, pull-to-refresh and the date range surviving recreation.
 * They also cover the date-range search dialog, export through a share chooser, clearing the
 * history and the prompt for notification access. ExpandableListAdapterTest reuses the static
 * helpers here to start the activity, reach its adapter, read back today's records and press
 * dialog buttons.
 */
package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private NotificationsListener listener;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        listener = Notify.listener();
    }

    /**
     * setup() creates, starts, resumes and shows the activity, so its list is built before any
     * check.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ExpandableListAdapter adapter(MainActivity activity) {
        return (ExpandableListAdapter) ((ExpandableListView) activity.findViewById(R.id.list)).getExpandableListAdapter();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity's start date as a yyyy-MM-dd key and asks the database for that single
     * day. monthStart + 1 turns the zero-based month into the stored month number.
     */
    static List<AppData> stored(MainActivity activity) {
        String today = activity.yearStart + "-" + MainActivity.pad(activity.monthStart + 1) + "-" + MainActivity.pad(activity.dayStart);
        return activity.dbHelper.listaLog(today, today);
    }

    /**
     * Covers both the support AlertDialog the app builds and the framework AlertDialog that
     * DatePickerDialog extends. It then idles the looper so the click's effects land before the
     * caller checks them.
     */
    static void press(Dialog dialog, int button) {
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithTheEmptyMessageWhenNothingIsRecorded() {
        MainActivity activity = start();

        // With no records, the message layout shows and the swipe layout holding the list is
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeLayout).getVisibility());
    }

    @Test
    public void listsTodayByAppNewestFirstRefreshesAndKeepsTheRangeWhenRecreated() throws Exception {
        // Chat is posted first and last, with mail in between under an empty title. The chat group
        // comes first, and Second is its newest row.
        Notify.post(listener, "com.example.chat", "Ann", "First", now);
        Thread.sleep(2);
        Notify.post(listener, "com.example.mail", "", "Lunch", now);
        Thread.sleep(2);
        Notify.post(listener, "com.example.chat", "Ann", "Second", now);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ExpandableListAdapter adapter = adapter(activity);
        ExpandableListView list = activity.findViewById(R.id.list);

        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), adapter.getGroup());
        View chat = adapter.getGroupView(0, false, null, list);
        assertEquals("2 messages", text(chat, R.id.txtSize));
        // None of the posting packages is installed, so the header shows the not-installed label.
        assertEquals(activity.getString(R.string.app_not_install), text(chat, R.id.txtApp));
        assertEquals("1 message", text(adapter.getGroupView(1, false, null, list), R.id.txtSize));
        assertEquals("Second", text(adapter.getChildView(0, 0, false, null, list), R.id.txtMessage));
        // An empty title hides the title view in the mail row.
        assertEquals(View.GONE, adapter.getChildView(1, 0, false, null, list).findViewById(R.id.txtTitle).getVisibility());

        Notify.post(listener, "com.example.news", "Daily", "Headlines", now);
        // Reads SwipeRefreshLayout's private listener field by reflection, so onRefresh runs as a
        // pull gesture would run it.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(activity.findViewById(R.id.swipeLayout))).onRefresh();
        // The news post made after setup appears only after the refresh reloads the list, giving
        // three groups.
        assertEquals(3, adapter(activity).getGroupCount());

        // The changed start fields must come back unchanged in the recreated activity.
        activity.yearStart = 2020;
        activity.monthStart = 1;
        activity.dayStart = 3;
        controller.recreate();
        MainActivity recreated = controller.get();
        assertEquals(Arrays.asList(2020, 1, 3), Arrays.asList(recreated.yearStart, recreated.monthStart, recreated.dayStart));
    }

    /**
     * Opens the picker behind the given calendar image, sets the date and accepts it.
     * Calendar.MONTH is zero-based, as DatePickerDialog expects.
     */
    private static void pick(Dialog filter, int image, Calendar date) {
        filter.findViewById(image).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void searchListsOnlyTheChosenRangeAlsoAfterRotationAndRefusesAnEndBeforeTheStart() {
        // Two days back puts the two records on different days, so a range on that day holds only
        // Earlier.
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.DAY_OF_MONTH, -2);
        Notify.post(listener, "com.example.chat", "Ann", "Today", now);
        Notify.post(listener, "com.example.chat", "Ann", "Earlier", earlier.getTimeInMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.search);
        Dialog filter = ShadowDialog.getLatestDialog();
        pick(filter, R.id.imgFetchStart, earlier);
        pick(filter, R.id.imgFetchEnd, earlier);
        // The end field shows the date as dd/MM/yyyy, which is the first ten characters of
        // convertDate's text, e.g. "03/03/2021" from "03/03/2021 10:00".
        assertEquals(AppData.convertDate(earlier.getTimeInMillis()).substring(0, 10),
                ((EditText) filter.findViewById(R.id.txtFetchEnd)).getText().toString());
        press(filter, DialogInterface.BUTTON_POSITIVE);

        ExpandableListAdapter adapter = adapter(activity);
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Earlier", ((AppData) adapter.getChild(0, 0)).getMessage());
        // After recreation the searched range must still be listed, not today.
        controller.recreate();
        activity = controller.get();
        assertEquals(1, adapter(activity).getChildrenCount(0));
        assertEquals("Earlier", ((AppData) adapter(activity).getChild(0, 0)).getMessage());

        // An end date one day before the start is refused with a toast, and dayEnd keeps the
        // earlier day.
        Calendar before = (Calendar) earlier.clone();
        before.add(Calendar.DAY_OF_MONTH, -1);
        shadowOf(activity).clickMenuItem(R.id.search);
        pick(ShadowDialog.getLatestDialog(), R.id.imgFetchEnd, before);
        assertEquals(activity.getString(R.string.initial_date), ShadowToast.getTextOfLatestToast());
        assertEquals(earlier.get(Calendar.DAY_OF_MONTH), activity.dayEnd);
    }

    @Test
    public void exportSharesEachAppsSectionFromTheMenuAndTheResult() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.export);
        // With nothing listed, export starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Notify.post(listener, "com.example.chat", "Ann", "Hi there", now);
        Notify.post(listener, "com.example.mail", "", "Lunch at noon?", now);
        activity.onRefresh();
        shadowOf(activity).clickMenuItem(R.id.export);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A result with resultCode 3 and the extra service set to Export must start a share
        // chooser that passes the same checks as the one from the menu.
        activity.onActivityResult(0, 3, new Intent().putExtra("service", "Export"));
        Intent again = shadowOf(activity).getNextStartedActivity();

        for (Intent started : Arrays.asList(chooser, again)) {
            assertEquals(Intent.ACTION_CHOOSER, started.getAction());
            Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            String text = send.getStringExtra(Intent.EXTRA_TEXT);
            String time = AppData.convertDate(now);
            assertTrue(text, text.startsWith("By " + activity.getString(R.string.app_name)));
            // Each app's section holds the package, the count, a blank line, then the title,
            // message and time. An empty title leaves its line out, as the mail check shows.
            assertTrue(text, text.contains("com.example.chat\n1 message\n\nAnn\nHi there\n" + time));
            assertTrue(text, text.contains("com.example.mail\n1 message\n\nLunch at noon?\n" + time));
        }
    }

    @Test
    public void deleteEmptiesTheHistoryOnlyOnAccept() {
        Notify.post(listener, "com.example.chat", "Ann", "Hi there", now);
        Notify.post(listener, "com.example.mail", "Bob", "Lunch at noon?", now);
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.delete);
        // Declining leaves both records; accepting empties today's list and brings back the empty
        // message.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, stored(activity).size());

        shadowOf(activity).clickMenuItem(R.id.delete);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageLayout).getVisibility());
    }

    @Test
    public void asksForNotificationAccessOnlyWhenItIsMissing() {
        MainActivity activity = start();
        // Without access, starting the activity shows a dialog whose positive button opens the
        // notification-listener settings.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Listing this app's listener component in the secure setting counts as access, so a
        // second start shows no new dialog.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationsListener.class).flattenToString());
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
