/*
 * Process-wide holder of one current presence record and the listeners that are shown it.
 * Listeners register with a contact address; while disabled, each registration subscribes
 * PresenceSubscriber to that address and removing the last listener unsubscribes it.
 * PresenceSubscriber feeds contacts into updatePresence, which merges them into the shared
 * PresenceInfo and, when anything changed, posts each listener's callback through the Handler.
 * clearPresence drops the record and passes null to listeners directly on the caller's thread.
 */
package com.solmetro.launcher.presence;

import android.os.Handler;

import com.solmetro.launcher.models.Contact;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.UrlUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PresenceCache {

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * posted updates run on that thread.
     */
    private final Handler handler = new Handler();
    private Set<PresenceListener> listeners;

    private static PresenceCache INSTANCE = new PresenceCache();

    private final PresenceSubscriber subscriber;

    private boolean enabled;

    private PresenceCache() {
        listeners = new HashSet<>();
        subscriber = new PresenceSubscriber();
    }

    private static PresenceInfo currentPresence;

    public static PresenceCache getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Adds listener for presence updates.
     */
    public synchronized void addListener(String contactP2pAddress, PresenceListener listener) {
        // Enabled means the host provides the presence (see LauncherButton.initForApplication), so
        // the presence service is subscribed only while disabled, on every addListener call.
        if (!enabled) {
            // Without a registered presence server provider the old record is dropped, but
            // subscribing still goes ahead.
            if (!UrlUtils.hasServerProvider("com.solmetro.gdservice.enterprise.presence")) {
                currentPresence = null;
            }

            subscriber.subscribe(contactP2pAddress);
        }

        // A HashSet, so adding the same listener twice keeps one entry.
        listeners.add(listener);
    }

    /**
     * Removes listener.
     */
    public synchronized void removeListener(PresenceListener listener) {
        listeners.remove(listener);

        // Disabled mode unsubscribes once no listener remains.
        if (!enabled && listeners.isEmpty()) {
            subscriber.unsubscribe();
        }
    }

    public PresenceInfo getCurrentPresence() {
        return currentPresence;
    }

    public synchronized void updatePresence(Contact contact) {
        // Contacts without an email are ignored entirely.
        if (contact.hasEmailAddress()) {
            // update and got info
            currentPresence = currentPresence == null ? new PresenceInfo() : currentPresence;
            // Listeners are posted to only when update reports that a field was copied.
            if (currentPresence.update(contact)) {
                notifyListeners(currentPresence, listeners);
            }
        }
    }

    synchronized void clearPresence() {
        currentPresence = null;
        for (PresenceListener listener : listeners) {
            // Unlike updates, these calls are made directly on the caller's thread, not through
            // the handler.
            listener.onPresenceUpdate(null);
        }
    }

    private void notifyListeners(PresenceInfo info, Set<PresenceListener> listeners) {
        Iterator<PresenceListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            PresenceListener listener = iterator.next();

            // A null entry is removed from the set instead of being called.
            if (listener == null) {
                iterator.remove();
                continue;
            }

            postUpdate(listener, info);
        }
    }

    private void notifyListener(final PresenceListener listener, final PresenceInfo info) {
        try {
            listener.onPresenceUpdate(info);
        } catch (Throwable t) {
            Logger.error(
                    this,
                    "Presence Service",
                    "updateListener: error in onPresenceUpdate call: " + t
            );
        }
    }

    private void postUpdate(final PresenceListener listener, final PresenceInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener(listener, info);
            }
        });
    }
}
