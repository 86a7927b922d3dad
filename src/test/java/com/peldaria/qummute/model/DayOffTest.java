package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DayOffTest {

    @Test
    public void nameAndIconDefaultFromResourcesAndCopyKeepsThem() {
        Context context = RuntimeEnvironment.getApplication();
        DayOff dayOff = new DayOff(context, new Date(0));

        assertEquals("Day Off", dayOff.getName());
        assertNotNull(dayOff.getIcon());

        dayOff.setName("Inventory day");
        DayOff copy = new DayOff(dayOff);
        assertEquals("Inventory day", copy.getName());
        assertSame(dayOff.getIcon(), copy.getIcon());
        assertEquals(new Date(0), copy.getDate());

        assertNull(new DayOff((DayOff) null).getDate());
    }
}
