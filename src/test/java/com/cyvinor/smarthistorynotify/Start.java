/*
 * Runs as a test but asserts nothing. It prints one line per group header and per child row of the
 * adapter, and prints the empty message if it is visible.
 */
package com.cyvinor.smarthistorynotify;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: hands the real listener the notifications given in the system
 * property notify (package|title|text entries separated by ;), starts MainActivity as the launcher
 * does, prints what its screen holds and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        NotificationsListener listener = Notify.listener();
        // An unset property gives an empty string, which splits into one empty entry; the check
        // below skips it, along with empty entries between semicolons.
        for (String entry : System.getProperty("notify", "").split(";")) {
            if (!entry.isEmpty()) {
                // The -1 limit keeps trailing empty fields, so "com.example.mail|Bob|" still gives
                // three parts with an empty text. An entry with fewer than two bars makes parts[2]
                // throw.
                String[] parts = entry.split("\\|", -1);
                Notify.post(listener, parts[0], parts[1], parts[2], System.currentTimeMillis());
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.list);
        ExpandableListAdapter adapter = (ExpandableListAdapter) list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            list.expandGroup(group);
            // A header line holds the app label, message count and fetch text, joined by " | ".
            System.out.println(texts(adapter.getGroupView(group, true, null, list), R.id.txtApp, R.id.txtSize, R.id.txtFetch));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                System.out.println("    " + texts(row, R.id.txtTitle, R.id.txtMessage, R.id.txtFetch));
            }
        }
        LinearLayout message = activity.findViewById(R.id.messageLayout);
        if (message.getVisibility() == View.VISIBLE) {
            // The message layout's first child is read as its text view.
            System.out.println(((TextView) message.getChildAt(0)).getText());
        }

        // Idling first lets pending layout run, so the decor view has a size for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String texts(View row, int... ids) {
        StringBuilder line = new StringBuilder();
        for (int id : ids) {
            // The separator goes before every value but the first, and newlines become spaces so
            // each row prints on one line.
            line.append(line.length() == 0 ? "" : " | ")
                    .append(((TextView) row.findViewById(id)).getText().toString().replace('\n', ' '));
        }
        return line.toString();
    }
}
