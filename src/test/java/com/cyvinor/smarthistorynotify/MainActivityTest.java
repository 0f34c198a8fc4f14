package com.cyvinor.smarthistorynotify;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheEmptyMessageWhenNothingIsRecorded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeLayout).getVisibility());
    }
}
