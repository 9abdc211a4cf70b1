/*
 * Two button handlers switch the Wifi service's watching on or off through a shared preference,
 * and the start handler also launches the service.
 */
package com.example.disablelastseenwhatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void start(View view) {
        setKey(1);
        startService(new Intent(this, Wifi.class));
    }

    public void stop(View view) {
        // Stop only clears the flag and does not stop the service. The running service ends itself
        // on its next tick after reading 0.
        setKey(0);
    }

    // Wifi reads key_name on every tick: 1 keeps it watching, anything else stops it.
    private void setKey(int value) {
        getSharedPreferences("any_prefname", Context.MODE_PRIVATE).edit().putInt("key_name", value).apply();
    }
}
