/*
 * Process-wide holder of two boolean policy maps, one supplied by the hosting application and one
 * downloaded from the server, plus a string marker map, all persisted through LauncherConfigStore.
 * Construction resolves the package name, loads cached maps, and when the host supplies section
 * policies copies them in and uploads them; each "gd_policy_update" event repeats that refresh.
 * Downloads arrive through PolicyUploader callbacks into applyPolicies, which replaces the
 * external policies and markers and notifies the weakly held change listener. isPolicyEnabled
 * allows a policy-controlled app when either map holds true for its namespace.name key.
 */
package com.solmetro.launcher.policy;

import android.text.TextUtils;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherButton;
import com.solmetro.launcher.apps.AppDescriptor;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.models.Policies;
import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PolicyManager implements PolicyCallback {

    /**
     * Default interceptor only logs, so onPolicyResult can call the interceptor without a null
     * check as long as setInterceptor is not given null.
     */
    private static final PolicyInterceptor STUB_INTERCEPTOR = new PolicyInterceptor() {
        @Override
        public void intercept(Policies policies) {
            Logger.debug(PolicyManager.class, "stub interceptor was called.");
        }
    };

    private PolicyUploader uploader;

    private WeakReference<PolicyChangeListener> listener;

    private PolicyInterceptor interceptor = STUB_INTERCEPTOR;

    /**
     * Locally cached policies.
     * internal - are provided by the hosting application.
     * external - are received from the GEMS server.
     */
    private HashMap<String, Boolean> internalPolicies;
    private HashMap<String, Boolean> externalPolicies;

    private String packageName;
    /**
     * Marker name to content; replaced wholesale by saveMarkers and shrunk by removeMarker, each
     * change written back to the cache.
     */
    private Map<String, String> markers;

    public static PolicyManager getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        private static final PolicyManager INSTANCE = new PolicyManager();
    }

    /**
     * Order matters: packageName and uploader must exist before refreshInternalPolicies uploads
     * under that name. The listener is still unset here, so construction notifies nobody.
     */
    private PolicyManager() {
        resolvePackageName();
        uploader = new PolicyUploader(this);

        if (HostingApp.getInstance().getSectionPolicy() != null) {
            // At this point of construction the field is still null, so this branch always creates
            // the map that refreshInternalPolicies then fills.
            if (internalPolicies == null) {
                internalPolicies = new HashMap<>();
            }

            // The host's current values are used instead of the cached internal map, and are
            // persisted and uploaded.
            refreshInternalPolicies();
        } else {
            // Without host policies, the last cached internal map is used as is.
            internalPolicies = loadPolicies(LauncherConfigStore.SectionPolicy.INTERNAL);
        }
        externalPolicies = loadPolicies(LauncherConfigStore.SectionPolicy.EXTERNAL);
        markers = loadMarkers();

        // Each event under this name re-reads the host's policies through updateCallback.
        EventBus.subscribe(updateCallback, EventBus.Event.class, "gd_policy_update");
    }

    /**
     * Falls back to LauncherButton's package name when HostingApp is uninitialized; a null or
     * empty result from either source aborts construction with a RuntimeException.
     */
    private void resolvePackageName() {
        try {
            packageName = HostingApp.getInstance().getContext().getPackageName();
        } catch (HostingApp.UninitializedException e) {
            Logger.error(PolicyManager.class, e.getMessage());
            packageName = LauncherButton.getPackageName();
        }
        if (TextUtils.isEmpty(packageName)) {
            throw new RuntimeException("Package name is not set. Launcher is not initialized properly.");
        }
    }

    private HashMap<String, Boolean> loadPolicies(final LauncherConfigStore.SectionPolicy section) {
        // A missing cache yields an empty map, so later clear, put and get calls need no null
        // checks.
        HashMap<String, Boolean> policies = LauncherConfigStore.getCachingPolicies(section);
        return policies == null ? new HashMap<String, Boolean>() : policies;
    }

    private Map<String, String> loadMarkers() {
        Map<String, String> markers = LauncherConfigStore.getMarkerServiceCache();
        return markers == null ? new HashMap<String, String>() : markers;
    }

    /**
     * Listener that is notified when server policies have changed.
     * @param listener PolicyChangeListener implementation
     */
    public void setListener(PolicyChangeListener listener) {
        this.listener = new WeakReference<PolicyChangeListener>(listener);
    }

    /**
     * Sets interceptor, which receives policies that were successfully sent to the GEMS server.
     * @param interceptor interceptor to call
     */
    public void setInterceptor(final PolicyInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Uploads marker data to GEMS service.
     *
     */
    public void uploadPolicy(String name, String content) {
        // Wraps one marker in a Policies with a null id and no policy entries; onPolicyResult
        // relies on that null id to log a failure as a marker failure.
        uploader.uploadPolicies(toPolicies(name, content));
    }

    /**
     * Deletes marker data from GEMS service.
     *
     */
    public void deletePolicy(String name) {
        uploader.deleteMarker(name);
    }

    private static Policies toPolicies(String name, String content) {
        Map<String, String> markers = new HashMap<>();
        markers.put(name, content);

        return new Policies(null, Collections.<String, Boolean>emptyMap(), markers);
    }

    private static Policies createPolicies(String id, Map<String, Boolean> policies) {
        // Policy uploads carry an id (the package name, from refreshInternalPolicies) and no
        // markers.
        return new Policies(id, policies, Collections.<String, String>emptyMap());
    }

    /**
     * Returns the locally cached value of a marker.
     * @param name marker name
     * @return marker's data
     */
    public String getMarker(String name) {
        return markers.get(name);
    }

    /**
     * Download markers and policies data from the GEMS server and apply them.
     */
    public void refreshPolicies() {
        uploader.requestPolicies();
    }

    /**
     * Stores external policies and markers downloaded from the GEMS server.
     * @param policies policies message
     */
    @Override
    public synchronized void applyPolicies(Policies policies) {
        // A null load result is ignored and the current caches are kept.
        if (policies == null) {
            return;
        }

        Logger.info(PolicyManager.class, "Policies set received from GEMS server");

        // Both maps are replaced rather than merged, so entries missing from the download
        // disappear locally.
        saveExternalPolicies(policies.getPolicies());
        saveMarkers(policies.getMarkers());

        notifyListenerOfUpdate();
    }

    @Override
    public void removeMarker(String name) {
        // Runs after the store confirms a delete; the local copy is dropped and the smaller map
        // persisted.
        markers.remove(name);
        LauncherConfigStore.setMarkerServiceCache(markers);
    }

    @Override
    public void onPolicyResult(Policies policies, boolean success) {
        if (success) {
            interceptor.intercept(policies);
        } else {
            // Only marker uploads carry a null id, so the id tells the two kinds apart in the log.
            final boolean isMarker = policies.getId() == null;
            Logger.info(PolicyManager.class, "Failed to update " + (isMarker ? "marker" : "policies") + "data");
        }
    }

    private void notifyListenerOfUpdate() {
        // The listener is held weakly; if it was collected or never set, nothing is notified.
        if (listener == null) {
            return;
        }
        PolicyChangeListener changeListener = listener.get();
        if (changeListener != null) {
            Logger.debug(PolicyManager.class, "Notify listener about policies update");
            changeListener.onPoliciesChanged();
        }
    }

    private void saveMarkers(Map<String, String> markers) {
        // The existing map is cleared and refilled rather than swapped, so getMarker keeps reading
        // the same instance.
        this.markers.clear();
        this.markers.putAll(markers);

        LauncherConfigStore.setMarkerServiceCache(this.markers);
    }

    private void saveExternalPolicies(Map<String, Boolean> newPolicies) {
        externalPolicies.clear();

        // Filtering out the launcher's own policies
        final String launcherPrefix = packageName + ".";
        // Skips keys starting with the package name plus a dot; e.g. with package "com.example",
        // "com.example.mail" is dropped while "com.examplemail.x" is kept.
        for (Map.Entry<String, Boolean> entry : newPolicies.entrySet()) {
            if (entry.getKey().startsWith(launcherPrefix)) {
                continue;
            }
            externalPolicies.put(entry.getKey(), entry.getValue());
        }

        LauncherConfigStore.setCachingPolicies(LauncherConfigStore.SectionPolicy.EXTERNAL, externalPolicies);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor subscribes it.
     */
    private final EventBus.Listener<EventBus.Event> updateCallback = new EventBus.Listener<EventBus.Event>() {
        @Override
        public void onEvent(EventBus.Event event) {
            refreshInternalPolicies();
        }
    };

    /**
     * Refreshes internal policies with values received from the hosting application via HostingApp.getInstance().getSectionPolicy()
     * into local caches and upload new values to the GEMS server.
     */
    private synchronized void refreshInternalPolicies() {
        Logger.info(PolicyManager.class, "Getting policies from HostingApp");

        Map<String, Boolean> newPolicies = HostingApp.getInstance().getSectionPolicy();
        // When the host provides no policies, the internal map and its cache stay as they were and
        // nothing is uploaded.
        if (newPolicies == null || internalPolicies == null) {
            Logger.info(PolicyManager.class, "HostingApp didn't provide policies. Skip update.");
            return;
        }

        // The host's map replaces the internal one wholesale, then is persisted and uploaded under
        // the package name as id.
        internalPolicies.clear();
        internalPolicies.putAll(newPolicies);

        LauncherConfigStore.setCachingPolicies(LauncherConfigStore.SectionPolicy.INTERNAL, internalPolicies);

        // Push the policies up to the GEMS server and then notify any change listener
        uploader.uploadPolicies(createPolicies(packageName, internalPolicies));
        // Notification follows the upload call; the upload's outcome arrives separately through
        // onPolicyResult.
        if (listener != null) {
            final PolicyChangeListener changeListener = listener.get();
            if (changeListener != null) {
                Logger.info(PolicyManager.class, "Policies updating... Notifying listener.");
                changeListener.onPoliciesChanged();
            }
        }
    }

    private String policyKey(final AppDescriptor app) {
        // E.g. namespace "com.example" and name "mail" give the key "com.example.mail".
        return String.format("%s.%s", app.getPolicyNamespace(), app.getPolicyName());
    }

    /**
     * Checks if the application allowed to execute by policies.
     *
     * @param app - application in question
     * @return true if application is allowed, false otherwise
     */
    public synchronized boolean isPolicyEnabled(AppDescriptor app) {
        // Apps outside policy control are always allowed.
        if (!app.isPolicyControlled()) {
            return true;
        }

        final String key = policyKey(app);
        // Either source holding true is enough; a missing key or false in both denies, e.g.
        // internal false with external true allows.
        return (internalPolicies != null && internalPolicies.containsKey(key) && internalPolicies.get(key)) ||
                (externalPolicies != null && externalPolicies.containsKey(key) && externalPolicies.get(key));
    }
}
