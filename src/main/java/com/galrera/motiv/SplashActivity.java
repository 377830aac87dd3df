/*
 * Sets prefsLaunchedBySplashActivity to true in the helper's preferences, then starts
 * MotivActivity and finishes, which keeps this screen off the back stack. apply updates the
 * in-memory value at once, so the flag is visible when MotivActivity starts.
 */
package com.galrera.motiv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import prefs.PreferenceHelper;

/**
 * Launches MotivActivity and records that the launch came from this activity.
 */
public class SplashActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MotivActivity.class);
        SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("prefsLaunchedBySplashActivity", true);
        editor.apply();
        this.startActivity(intent);
        this.finish();
    }

}
