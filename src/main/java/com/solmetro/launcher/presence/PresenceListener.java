package com.solmetro.launcher.presence;

/**
 * Called with null when cached presence is cleared.
 */
public interface PresenceListener {

    /**
     * Presence for user has been updated.
     */
    void onPresenceUpdate(PresenceInfo info);
}
