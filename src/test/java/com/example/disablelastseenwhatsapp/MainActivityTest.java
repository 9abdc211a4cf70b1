/*
 * Robolectric tests press MainActivity's start and stop buttons and check both the shared
 * preference they write and what the Wifi service then does. Stop is checked indirectly, because
 * the flag change only takes effect when the already running service next ticks and reads it.
 */
package com.example.disablelastseenwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("any_prefname", Context.MODE_PRIVATE);
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly set-up activity
     * and its own handle to the same preference file.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startWatchesAndStartsWifi() {
        activity.findViewById(R.id.start).performClick();
        assertEquals(1, prefs.getInt("key_name", -1));
        assertEquals(Wifi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopMakesRunningWifiStopItself() {
        Wifi service = WifiTest.startWifi(app, "com.whatsapp");
        activity.findViewById(R.id.stop).performClick();
        assertEquals(0, prefs.getInt("key_name", -1));
        // The stop click alone changes nothing in the service. This tick is where it reads 0, and
        // the toast and self-stop checks show it ended from inside rather than being stopped by
        // the activity.
        WifiTest.inFront(app, "com.whatsapp");
        assertEquals("stopped servide", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
