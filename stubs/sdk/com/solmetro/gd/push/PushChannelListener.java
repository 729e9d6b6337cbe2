// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.push;

public interface PushChannelListener {
    void onChannelOpen(String token);

    void onChannelClose(String token);

    void onChannelError(int error);

    void onChannelMessage(String message);

    void onChannelPingFail(int error);
}
