/*
 * Relays a user's profile from DirectoryCache and presence from PresenceCache to two listeners
 * that the host installs. Each request takes the value the cache holds now, feeds it straight into
 * onLoaded or onPresenceUpdate, and registers this object with that cache. Those callbacks turn a
 * non-null value into a received call and null into an empty call. They do nothing while the
 * matching listener is unset, so the setters must be called before the requests.
 */
package com.solmetro.launcher.userinfo;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.directory.DirectoryCache;
import com.solmetro.launcher.directory.DirectoryListener;
import com.solmetro.launcher.directory.IconEntry;
import com.solmetro.launcher.presence.PresenceCache;
import com.solmetro.launcher.presence.PresenceInfo;
import com.solmetro.launcher.presence.PresenceListener;

public class UserInfoProvider implements HostingApp.UserInfoExposer, PresenceListener, DirectoryListener {
    private UserProfileListener profileListener;
    private UserPresenceListener presenceListener;

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static final class InstanceHolder {
        private static final HostingApp.UserInfoExposer instance = new UserInfoProvider();
    }

    public static HostingApp.UserInfoExposer getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void requestUserProfile(String webUser) {
        this.onLoaded(DirectoryCache.getInstance().load(webUser, this));
    }

    @Override
    public void requestUserPresence(String webUser) {
        // Current presence is pushed before registering, so the listener has a value at once; only
        // the registration is keyed by webUser.
        this.onPresenceUpdate(PresenceCache.getInstance().getCurrentPresence());
        PresenceCache.getInstance().addListener(webUser, this);
    }

    @Override
    public void setUserProfileListener(UserProfileListener listener) {
        this.profileListener = listener;
    }

    @Override
    public void setUserPresenceListener(UserPresenceListener listener) {
        this.presenceListener = listener;
    }

    @Override
    public void onLoaded(IconEntry entry) {
        if (this.profileListener != null) {
            if (entry != null) {
                this.profileListener.onUserProfileReceived(entry.getLabel(), entry.getIcon());
            } else {
                this.profileListener.onUserProfileEmpty();
            }
        }
    }

    @Override
    public void onPresenceUpdate(PresenceInfo info) {
        if (this.presenceListener != null)
            if (info != null) {
                this.presenceListener.onUserPresenceReceived(info.getStatusMessage(), info.getIconRes());
            } else {
                this.presenceListener.onUserPresenceEmpty();
            }
    }
}
