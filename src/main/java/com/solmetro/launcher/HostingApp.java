package com.solmetro.launcher;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.launcher.models.Contact;
import com.solmetro.launcher.policy.EntitlementChecker;
import com.solmetro.launcher.policy.PolicyManager;
import com.solmetro.launcher.presence.PresenceCache;
import com.solmetro.launcher.userinfo.UserInfoProvider;
import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.Logger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class representing a hosting application for the Launcher API.
 */
public class HostingApp {

    /**
     * Default request code used until a caller overrides it through the deprecated setter.
     */
    private int hostingAppRequestCode = 101;
    private Context context;
    private Map<String, Boolean> sectionPolicy;
    /**
     * Starts unauthorized, so isAuthorized() is false until setAuthorized(true) succeeds.
     */
    private AtomicReference<Boolean> authorizedState = new AtomicReference<Boolean>(false);
    /**
     * Holds the single shared instance; compareAndSet in getInstance() keeps the first one stored.
     */
    private static AtomicReference<HostingApp> instance = new AtomicReference<HostingApp>();
    private GDServiceListener serviceListener;
    private HostingApp.LauncherCommandCallback commandCallback = null;
    private GDServiceClientListener clientServiceListener = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Singleton accessor for HostingApp.
     *
     * @return the singleton instance of HostingApp.
     */
    public static HostingApp getInstance() {
        // A new HostingApp is built on every call, but only the first one is kept; later ones are
        // dropped. Two threads racing here still end up with the same stored instance.
        instance.compareAndSet(null, new HostingApp());
        return instance.get();
    }

    /**
     * Sets an external presence for a given user.
     *
     * @param email        The user's email.
     * @param sip          The user's SIP address.
     * @param presence     The user's availability.
     * @param secondary    The user's secondary presence.
     * @param personal     The user's personal message.
     * @param outOfOffice  The user's out of office message.
     */
    public void setExternalPresence(String email, String sip, int presence, String secondary, String personal, String outOfOffice) {
        PresenceCache.getInstance().updatePresence(Contact.createContact(email, sip, presence, secondary, personal, outOfOffice));
    }

    /**
     * Returns the exposer for user info
     *
     * @return user info exposer
     */
    public HostingApp.UserInfoExposer getUserInfoExposer() {
        return UserInfoProvider.getInstance();
    }

    /**
     * Sets the callback for launcher commands (like settings dispatching).
     *
     * @param callback an instance of {@link HostingApp.LauncherCommandCallback}
     */
    public void setOnCommandCallback(HostingApp.LauncherCommandCallback callback) {
        this.commandCallback = callback;
    }

    /**
     * Returns the version of the Launcher API.
     *
     * @return currently used Launcher version in format "x.x.x.x".
     */
    public String getVersion() {
        // Fixed version string, also written to the debug log by initialize().
        return "2.6.1.201";
    }

    /**
     * Sets the client service listener.
     *
     * @param serviceListener an instance of {@link GDServiceClientListener}.
     */
    public void setClientServiceListener(GDServiceClientListener serviceListener) {
        clientServiceListener = serviceListener;
    }

    /**
     * Sets the current authorized state of the Launcher. When the state changes, it is posted to listeners
     * through the {@link EventBus}, and entitlements are refreshed if the Launcher became authorized.
     * <p>To check if authorized, use {@link HostingApp#isAuthorized()}.
     *
     * @param authorized Flag indicating authorized state of the application.
     */
    public void setAuthorized(boolean authorized) {
        // Refuses state changes before initialize(), so listeners never see an authorization event
        // without a context.
        if (context == null) throw new UninitializedException();
        // Only an actual flip passes: setting true twice refreshes and posts once, and setting
        // false while already false posts nothing.
        if (authorizedState.compareAndSet(!authorized, authorized)) {
            // Entitlements are refreshed before the event is posted, so listeners reacting to
            // authorization see the refreshed state.
            if (authorized) EntitlementChecker.refresh();
            EventBus.post(authorized, "gd_authorized_state_changed");
        }
    }

    /**
     * Initializes the {@link HostingApp} by supplying it with a valid instance of {@link Application}.
     *
     * @param app Instance of {@link Application} representing the hosting application.
     */
    public void initialize(Application app) {
        // A null app is still stored below, and getContext() then keeps throwing
        // UninitializedException.
        if (app != null) Logger.info(HostingApp.class, "HostingApp initialized");
        Logger.debug(HostingApp.class, "LAUNCHER VERSION " + getVersion());
        // Last call wins; calling initialize again replaces the stored context.
        context = app;
    }

    /**
     * Returns the hosting application supplied to {@link HostingApp#initialize(Application)};
     *
     * @return an instance of {@link Application}
     */
    public Context getContext() {
        // Thrown instead of returning null, so callers never have to null-check the context.
        if (context == null) throw new UninitializedException();
        return context;
    }

    //Hosting apps request code
    @Deprecated
    public int getHostingAppRequestCode() {
        return hostingAppRequestCode;
    }

    @Deprecated
    public void setHostingAppRequestCode(int requestCode) {
        hostingAppRequestCode = requestCode;
    }

    public GDServiceListener getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(GDServiceListener listener) {
        serviceListener = listener;
    }

    public Map<String, Boolean> getSectionPolicy() {
        return sectionPolicy;
    }

    /**
     * Updates the policies for hosting application and notifies listeners when they change.
     *
     * @param sectionPolicy Map of section names to their enabled state.
     */
    public void setSectionPolicy(Map<String, Boolean> sectionPolicy) {
        if (context == null) throw new UninitializedException();
        // Null maps are ignored, and an equal map causes no update or notification, so listeners
        // fire only on real changes.
        if (sectionPolicy != null && !sectionPolicy.equals(this.sectionPolicy)) {
            // Result is discarded; the call only makes sure the PolicyManager singleton exists
            // before listeners are notified.
            PolicyManager.getInstance();
            this.sectionPolicy = sectionPolicy;
            Logger.debug(HostingApp.class, "Application updated it's policies. Notifying listeners.");
            // Posts the update only after the new map is stored, so listeners reading
            // getSectionPolicy() see the new values.
            GDStateNotifier.onUpdatePolicy();
        }

    }

    /**
     * Checks if the Launcher is currently authorized.
     *
     * @return {@code true} if the Launcher is currently authorized, {@code false} otherwise.
     */
    public boolean isAuthorized() {
        return authorizedState.get();
    }

    /**
     * Updates Launcher's visibility state.
     *
     * @param isVisible Flag indicating whether the Launcher should be set to visible or not.
     * @param isFloatingButtonEnabled If {@code true}, also requests an update of the launch button.
     *                                When {@code false}, no interface update will occur.
     */
    public void setVisible(boolean isVisible, boolean isFloatingButtonEnabled) {
        // Visibility is always posted, even when the floating button is disabled.
        EventBus.post(isVisible, "launcher_visibility_change");
        if (isFloatingButtonEnabled) {
            EventBus.post(new EventBus.Event("update_launch_button"));
        }
    }

    /**
     * Returns the {@link GDServiceClientListener}, creating an empty one if none was set.
     *
     * @return an instance of {@link GDServiceClientListener}
     */
    public GDServiceClientListener getClientServiceListener() {
        // Lazily installs a no-op listener so callers never get null; it is kept until replaced by
        // setClientServiceListener.
        if (clientServiceListener == null) {
            clientServiceListener = new GDServiceClientListener() {
                @Override
                public void onReceivingAttachments(String guid, int count, String requestID) {

                }

                @Override
                public void onReceivingAttachmentFile(String guid, String file, long size, String requestID) {

                }

                @Override
                public void onReceiveMessage(String guid, Object msg, String[] srcNames, String requestID) {

                }

                @Override
                public void onMessageSent(String application, String requestID, String[] attachments) {

                }
            };
        }
        return clientServiceListener;
    }

    /**
     * Returns the {@link com.solmetro.launcher.HostingApp.LauncherCommandCallback}.
     *
     * @return an instance of {@link com.solmetro.launcher.HostingApp.LauncherCommandCallback}
     */
    public LauncherCommandCallback getOnCommandCallback() {
        return commandCallback;
    }

    /**
     * Dispatches a settings command to the application on the main thread.
     */
    public void dispatchSettingsCommand() {
        // Nothing is queued when no callback is set.
        if (commandCallback == null) {
            return;
        }
        // Posted to the main looper so the callback runs on the UI thread whichever thread asked.
        // It reads the field when it runs, so a callback cleared in between is not called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final LauncherCommandCallback callback = commandCallback;
                if (callback != null) {
                    callback.onSettingsCommand();
                }
            }
        });
    }

    public interface LauncherCommandCallback {
        /**
         * Dispatched when settings are being opened.
         */
        void onSettingsCommand();
    }

    public interface UserInfoExposer {
        void setUserProfileListener(HostingApp.UserInfoExposer.UserProfileListener userProfileListener);

        public void setUserPresenceListener(HostingApp.UserInfoExposer.UserPresenceListener userPresenceListener);

        void requestUserProfile(String userName);

        void requestUserPresence(String userName);

        public interface UserPresenceListener {
            void onUserPresenceReceived(String userName, int presence);

            void onUserPresenceEmpty();
        }

        public interface UserProfileListener {
            void onUserProfileReceived(String userName, Drawable userProfile);

            void onUserProfileEmpty();
        }
    }

    /**
     * Inner (non-static) class, so each instance is tied to a HostingApp instance.
     */
    public class UninitializedException extends RuntimeException {

        @Override
        public String getMessage() {
            return "HostingApp not initialized yet. Please use HostingApp.getInstance().initialize(Application)";
        }
    }
}
