// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.ui;

import android.app.Activity;

public class GDInternalActivity extends Activity {
}
