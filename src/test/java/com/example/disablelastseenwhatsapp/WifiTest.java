/*
 * Robolectric tests of the Wifi service fake the foreground app through usage events and advance
 * the main looper's clock so the service's scheduled polling runs. The helpers are shared with
 * MainActivityTest. startWifi sets the front package before the service starts, and inFront
 * changes it and advances time for a tick. Tests check Wi-Fi state, toasts, killed background
 * packages and the foreground notification.
 */
package com.example.disablelastseenwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    // Puts the package in front, as usage events tell it, and lets the service tick once.
    static void inFront(Context context, String packageName) {
        // The event is stamped one millisecond in the past so it already lies before the current
        // time when the service queries usage events.
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(275);
    }

    static void idle(long millis) {
        // Advancing the main looper's clock runs every callback posted to it with a delay that
        // falls within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Wifi startWifi(Context context, String packageName) {
        inFront(context, packageName);
        // Flags 0 and start id 1. The front package was set just before, so the service's first
        // tick already sees it.
        return Robolectric.buildService(Wifi.class).create().startCommand(0, 1).get();
    }

    @Test
    public void whatsAppInFrontSwitchesWifiOffUntilItLeaves() {
        wifi.setWifiEnabled(true);
        startWifi(app, "com.android.chrome");
        inFront(app, "com.android.chrome");
        assertTrue(wifi.isWifiEnabled());

        inFront(app, "com.whatsapp");
        assertFalse(wifi.isWifiEnabled());

        inFront(app, "com.android.chrome");
        // Robolectric records the package passed to killBackgroundProcesses, so this shows
        // WhatsApp's processes were killed once it left the front.
        assertEquals("com.whatsapp", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertEquals("Wait few seconds", ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.isWifiEnabled());
        // Wi-Fi comes back only after a delay, and 10 seconds of looper time is enough for it to
        // be on again.
        idle(10000);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void startedTwiceAllPollingEndsOnDestroy() {
        wifi.setWifiEnabled(true);
        // Two start commands give start ids 1 and 2. After destroy, no tick from either start may
        // switch Wi-Fi off.
        Robolectric.buildService(Wifi.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        inFront(app, "com.whatsapp");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void wifiOffBeforeWhatsAppStaysOff() {
        wifi.setWifiEnabled(false);
        startWifi(app, "com.whatsapp");
        inFront(app, "com.whatsapp");
        inFront(app, "com.android.chrome");
        assertEquals("Wait few seconds", ShadowToast.getTextOfLatestToast());
        idle(10000);
        // Wi-Fi that was already off before WhatsApp came to the front is not switched on when it
        // leaves.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void foregroundNotificationStaysAndOpensMainActivity() {
        Wifi service = startWifi(app, "com.android.chrome");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        // FLAG_NO_CLEAR keeps the user from clearing the notification while the service runs in
        // the foreground.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
