package com.solmetro.launcher;

import com.solmetro.launcher.util.EventBus;

/**
 * Class handling notifications on GD status update events, specifically - on policy and configuration updates.
 */
public class GDStateNotifier {

    /**
     * Notifies listeners of a policy update event.
     */
    public static void onUpdatePolicy() {
        // Listeners subscribe by this exact event name, so renaming the string silently
        // disconnects them.
        EventBus.post(new EventBus.Event("gd_policy_update"));
    }

    /**
     * Notifies listeners of a configuration update event.
     */
    public static void onUpdateConfig() {
        EventBus.post(new EventBus.Event("gd_config_update"));
    }
}
