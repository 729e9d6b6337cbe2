/*
 * The settings screen that the launch pad's settings tab opens through ExampleApp's command
 * callback.
 */
package com.solmetro.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.solmetro.launcher.R;

/** The host's settings screen, opened by the launch pad's settings tab: an AppCompatActivity. */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppCompat theme must be set before super.onCreate, because AppCompatActivity checks
        // for one there.
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setTitle("Example settings");
        TextView text = new TextView(this);
        text.setText("Settings of the example host app");
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
    }
}
