/*
 * Checks that DBHelper.updateVersion stores the next version number, and that listaLog returns an
 * empty list instead of throwing when the database file cannot be opened.
 */
package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void updateVersionWritesTheNextVersion() {
        DBHelper helper = DBHelper.GetUtilDb(RuntimeEnvironment.getApplication());

        // updateVersion(1) must return 1, while the row read below must hold 2.
        assertEquals(1, helper.updateVersion(1));

        helper.openDataBase();
        try (Cursor c = helper.getDataBase().rawQuery("SELECT version FROM database WHERE idbase = ?", new String[]{"1"})) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        } finally {
            // Closing in finally releases the handle that openDataBase opened, even when the
            // assertion fails.
            helper.close();
        }
    }

    @Test
    public void listsNothingWhenTheDatabaseCannotOpen() {
        Context app = RuntimeEnvironment.getApplication();
        // A folder where the database file belongs makes openDataBase throw.
        assertTrue(app.getDatabasePath("Notification.db").mkdirs());

        assertTrue(DBHelper.GetUtilDb(app).listaLog("2020-01-01", "2030-12-31").isEmpty());
    }
}
