package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;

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

        assertEquals(1, helper.updateVersion(1));

        helper.openDataBase();
        try (Cursor c = helper.getDataBase().rawQuery("SELECT version FROM database WHERE idbase = ?", new String[]{"1"})) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        } finally {
            helper.close();
        }
    }
}
