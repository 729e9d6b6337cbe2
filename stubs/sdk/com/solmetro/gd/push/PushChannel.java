// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.push;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** connect opens the channel at once and reports onChannelOpen(new token) on the main looper. */
public class PushChannel {
    private PushChannelListener listener;

    public void setListener(PushChannelListener listener) {
        this.listener = listener;
    }

    public void connect() {
        final PushChannelListener current = listener;
        final String token = "push-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) current.onChannelOpen(token);
        });
    }
}
