/*
 * Decides which screen opens at app start: it reads the "first" flag from default shared
 * preferences, treating a missing entry as true, and opens FirstActivity when set or MainActivity
 * otherwise.
 */
package com.ixretec.android.nvlisten;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.ixretec.android.nvlisten.activity.FirstActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;

public class LauncherActivity extends AppCompatActivity {
    public static final String IS_FIRST = "first";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean(IS_FIRST, true)) {
            startActivity(FirstActivity.newIntent(this));
        } else {
            startActivity(MainActivity.newIntent(this));
        }
        // Finishing here keeps this launcher off the back stack, so Back from the opened screen
        // does not return to it.
        finish();
    }
}
