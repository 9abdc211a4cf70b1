/*
 * A foreground service that polls every 275 ms for the app in front. When that app's package is
 * com.whatsapp and the stored int preference is 1, it turns Wi-Fi and mobile data off. After that
 * app leaves the front, it kills its background processes and, 10 seconds later, turns back on
 * whichever connections were on before. The static flags pass state between the polling ticks and
 * the delayed restore: recordState controls when the connection snapshot is taken, and
 * restorePending allows only one queued restore.
 */
package com.example.disablelastseenwhatsapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

public class Wifi extends Service {
    private Handler handler;
    Runnable runnable;
    ActivityManager activityManager;
    ActivityManager.RunningTaskInfo topTask;
    static ConnectivityManager connec;
    WifiManager wifi;
    SharedPreferences prefs;
    String lastForeground = "";
    /**
     * These static fields outlive one service instance within the process. recordState false means
     * a block is in effect, and restorePending true means a restore is queued.
     */
    static boolean wifiWasOn, dataWasOn, recordState, restorePending;

    @Override
    public void onCreate() {
        handler = new Handler();
        connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        prefs = getSharedPreferences("any_prefname", Context.MODE_PRIVATE);
        wifi = (WifiManager )getSystemService(Context.WIFI_SERVICE);
        // Promotes the service to the foreground before the first tick runs.
        startforground();
        // Resets the flags explicitly because static values survive a restart of the service in
        // the same process.
        wifiWasOn 		= false;
        dataWasOn 		= false;
        // Starting with recordState true makes the first tick record the current Wi-Fi and data
        // state.
        recordState	= true;
        restorePending 		= false;
    }

    private void startforground() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(android.R.drawable.btn_star_big_on)
                        .setContentTitle("Ditch Last Seen ")
                        .setContentText("");
        mBuilder.setPriority(Notification.PRIORITY_MIN);

        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR keeps the notification from being cleared by the user, and tapping it
        // opens MainActivity.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        // The id must be nonzero for startForeground to show the notification.
        startForeground(42, notification);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is unsupported, so the service only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the polling loop, but a restore posted with its own Runnable is not removed here.
        handler.removeCallbacks(runnable);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears any earlier loop so that repeated start commands do not stack parallel pollers.
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                TimerMethod();
                // Reposts itself after each tick, so ticks run about every 275 ms plus the work
                // time.
                handler.postDelayed(this, 275);
            }
        };
        handler.postDelayed(runnable, 0);
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    // Reads the hidden mobile data state via reflection
    @SuppressLint("NewApi")
    private boolean isMobileDataEnabled(){
        // Stays false when reflection fails, so mobile data then counts as off in the snapshot.
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass 		 = cm.getClass();
            Method method 		 = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  mobileDataEnabled;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void setMobileDataEnabled(Context context, boolean enabled){
        try{
            Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod ("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            // Invokes the setter on the static connec, which onCreate sets, and prints and
            // swallows any failure.
            setMobileDataEnabledMethod.invoke(connec, enabled);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // From Android 5.0 other apps' tasks aren't listed; usage events tell the app in front.
    @SuppressLint("NewApi")
    private String foregroundPackage() {
        long now = System.currentTimeMillis();
        // Only events from the last 10 seconds are scanned. If there are none, the previous
        // lastForeground is kept, so an app brought forward 30 seconds ago is still reported.
        UsageEvents events = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(now - 10000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.getNextEvent(event))
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                lastForeground = event.getPackageName();
        return lastForeground;
    }

    protected void TimerMethod() {
        // Only the topmost task is read; with no task listed, no app counts as in front.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        topTask					= tasks.isEmpty() ? null : tasks.get(0);
        String foregroundTaskPackageName 	= topTask == null ? "" : topTask.topActivity.getPackageName();
        // From API 21 on, the usage-event result replaces the task-based one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            foregroundTaskPackageName = foregroundPackage();
        // Defaults to 1 when the key is absent, so the service keeps running.
        int k 								= prefs.getInt("key_name", 1);
        // Remember the connection state only while connections are not being blocked
        if (recordState){
            // Re-read on every tick while recording, so the snapshot tracks changes the user makes
            // between blocks.
            if (wifi.isWifiEnabled())
                wifiWasOn = true;
            else
                wifiWasOn = false;
            if(isMobileDataEnabled()) 
                dataWasOn = true;
            else
                dataWasOn = false;

        }
        if (k==1) {
            if (foregroundTaskPackageName.equals("com.whatsapp")) {
                // Freezes the snapshot so that it holds the state from before the block, not the
                // forced-off state.
                recordState = false;
                wifi.setWifiEnabled(false);
                setMobileDataEnabled(Wifi.this, false);
            }
            else {
                // This is true only on the first tick after leaving that app, because
                // restorePending then blocks any further restores.
                if (recordState==false && restorePending==false) {
                    activityManager.killBackgroundProcesses("com.whatsapp");
                    Toast.makeText(getBaseContext(), "Wait few seconds", Toast.LENGTH_SHORT).show();
                    restorePending = true;
                    // The restore runs 10000 ms later. Only the connections that were on in the
                    // snapshot are switched back on.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dataWasOn)
                                setMobileDataEnabled(Wifi.this, true);
                            if (wifiWasOn)
                                wifi.setWifiEnabled(true);
                            // Resumes recording, so the next tick takes a fresh snapshot.
                            recordState = true;
                            restorePending = false;
                        }
                    }, 10000);
                }
            }
        }
        else {
            Toast.makeText(getBaseContext(), "stopped servide", Toast.LENGTH_SHORT).show();
            // Any value other than 1 stops the service, and onDestroy then removes the polling
            // loop.
            stopSelf();
        }
    }
}
