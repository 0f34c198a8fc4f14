/*
 * Checks what NotificationsListener stores for each kind of notification by posting through Notify
 * and reading one day back with DBHelper.listaLog. The cases are a plain notification, a styled
 * title, inbox lines, ongoing notifications, and WhatsApp posts with and without a tag.
 */
package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.text.Html;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListenerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private NotificationsListener listener;
    private DBHelper db;
    private String today, yesterday;

    @Before
    public void setUp() {
        listener = Notify.listener();
        db = DBHelper.GetUtilDb(listener);
        // listaLog takes yyyy-MM-dd days. Yesterday is now minus 24 hours, which checks that a
        // record is filed only under its post day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        today = format.format(new Date());
        yesterday = format.format(new Date(System.currentTimeMillis() - DAY));
    }

    @Test
    public void storesAPlainNotificationOnceForItsDay() {
        long now = System.currentTimeMillis();
        Notify.post(listener, "com.example.chat", "Ann", "Hi there", now);

        List<AppData> list = db.listaLog(today, today);
        assertEquals(1, list.size());
        AppData app = list.get(0);
        assertEquals("com.example.chat", app.getPackageName());
        assertEquals("Ann", app.getTitle());
        assertEquals("Hi there", app.getMessage());
        // The stored time is the post time formatted as dd/MM/yyyy HH:mm, the same text
        // AppData.convertDate(long) gives.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(now)), app.getTime());
        assertTrue(db.listaLog(yesterday, yesterday).isEmpty());
    }

    @Test
    public void keepsAStyledTitle() {
        // A null tag with a bold HTML title checks that the listener keeps only the title's plain
        // text, Bob.
        Notify.post(listener, "com.example.mail", null,
                Notify.builder(listener, Html.fromHtml("<b>Bob</b>"), "Lunch").build(), System.currentTimeMillis());

        assertEquals("Bob", db.listaLog(today, today).get(0).getTitle());
    }

    @Test
    public void storesOneRecordPerNonEmptyInboxLine() {
        // Of the three inbox lines, each non-empty one becomes its own record and the empty one is
        // dropped, so two messages remain.
        Notification inbox = Notify.builder(listener, "Mail", "3 new")
                .setStyle(new Notification.InboxStyle().addLine("First").addLine("").addLine("Second"))
                .build();
        Notify.post(listener, "com.example.mail", null, inbox, System.currentTimeMillis());

        Set<String> messages = new HashSet<>();
        for (AppData app : db.listaLog(today, today)) {
            messages.add(app.getMessage());
        }
        assertEquals(new HashSet<>(Arrays.asList("First", "Second")), messages);
    }

    @Test
    public void skipsOngoingNotifications() {
        // setOngoing marks the notification as ongoing, and nothing may be stored for it.
        Notification ongoing = Notify.builder(listener, "Music", "Playing").setOngoing(true).build();
        Notify.post(listener, "com.example.music", null, ongoing, System.currentTimeMillis());

        assertTrue(db.listaLog(today, today).isEmpty());
    }

    @Test
    public void keepsWhatsappMessagesOnlyWithATag() {
        // com.whatsapp posts are kept only with a non-null tag: the untagged one is dropped and
        // the one tagged chat is stored.
        Notify.post(listener, "com.whatsapp", null, Notify.builder(listener, "Ann", "Untagged").build(),
                System.currentTimeMillis());
        Notify.post(listener, "com.whatsapp", "chat", Notify.builder(listener, "Ann", "Tagged").build(),
                System.currentTimeMillis());

        List<AppData> list = db.listaLog(today, today);
        assertEquals(1, list.size());
        assertEquals("Tagged", list.get(0).getMessage());
    }
}
