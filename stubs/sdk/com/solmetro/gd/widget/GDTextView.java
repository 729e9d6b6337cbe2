// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GDTextView extends TextView {
    public GDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
