package com.solmetro.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** The host's main screen: a plain Activity; the launcher button is laid over it. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A framework Activity with no AppCompat theme, so the button is also shown over a plain
        // activity.
        super.onCreate(savedInstanceState);
        setTitle("Example host app");
        TextView text = new TextView(this);
        text.setText("Tap the launcher button to open the launch pad.");
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(0xFFE3F2FD);
        setContentView(text);
    }
}
