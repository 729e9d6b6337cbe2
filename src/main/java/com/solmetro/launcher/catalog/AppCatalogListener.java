/*
 * Receives catalog responses from the mobile application management API and turns them into
 * launcher callbacks. configureManagement must run before responses arrive; it turns on pushed
 * application details and requests icons of one size. An installable-applications response is
 * filtered to web-app entitlements, and each one is wrapped in an EntitlementSection and handed to
 * the registered AppListCallback. An installer-details response is matched to a pending
 * InstallerUrlCallback by request id, and the remaining listener methods do nothing.
 */
package com.solmetro.launcher.catalog;

import android.text.TextUtils;

import com.solmetro.gd.GDResult;
import com.solmetro.gd.mam.GDCatalogApplicationDetails;
import com.solmetro.gd.mam.GDCatalogApplicationInstallerDetails;
import com.solmetro.gd.mam.GDEntitlement;
import com.solmetro.gd.mam.GDMobileApplicationManagement;
import com.solmetro.gd.mam.GDMobileApplicationManagementListener;
import com.solmetro.launcher.apps.EntitlementSection;
import com.solmetro.launcher.util.Logger;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCatalogListener implements GDMobileApplicationManagementListener {
    private static final String TAG = GDMobileApplicationManagementListener.class.getName();
    /**
     * Held weakly so this listener does not keep the callback alive; once the callback is
     * collected, loaded sections are dropped without notice.
     */
    private WeakReference<AppListCallback> listenerRef;
    /**
     * Keyed by request id; an entry is removed when its response arrives, so each callback fires
     * at most once.
     */
    private ConcurrentHashMap<Integer, InstallerUrlCallback> pendingCallbacks = new ConcurrentHashMap<>();

    private static String iconSize() {
        // Joining a single element returns just that element, "180x180"; further sizes would be
        // separated by colons.
        return TextUtils.join(":", new Object[]{"180x180"});
    }

    public static void configureManagement() {
        Map config = new HashMap<>();
        config.put(GDMobileApplicationManagement.GDCatalogPushedApplicationDetails, "on");
        config.put(GDMobileApplicationManagement.GDCatalogRequestedIcons, iconSize());
        GDMobileApplicationManagement.configure(config);
    }

    public void setListener(AppListCallback listener) {
        this.listenerRef = new WeakReference<AppListCallback>(listener);
    }

    @Override
    public void onInstallableApplicationsResponse(int requestId, GDResult gdResult, List<GDEntitlement> list) {
        Logger.debug(TAG, "Response installable applications (request id : " + requestId + ", result: " + gdResult.getCode() + ")");
        ArrayList<EntitlementSection> sections = new ArrayList<>();
        // Entitlements that are not web applications are skipped, so the callback can receive an
        // empty list.
        for (GDEntitlement entitlement : list) {
            if (entitlement.isWebApplication()) {
                Logger.debug(TAG, "Add web app " + entitlement.getName() + " to section list");
                sections.add(new EntitlementSection(entitlement));
            }
        }
        if (listenerRef != null) {
            AppListCallback callback = listenerRef.get();
            if (callback != null) {
                callback.onAppsLoaded(sections);
            }
        }
    }

    public void onApplicationDetailsResponse(int requestId, GDResult gdResult, GDCatalogApplicationDetails gdCatalogApplicationDetails) {
    }

    public void onReceivedApplicationResource(int requestId, GDResult gdResult, ByteBuffer byteBuffer) {
    }

    @Override
    public void onApplicationInstallerDetailsResponse(int requestId, GDResult gdResult, GDCatalogApplicationInstallerDetails installerDetails) {
        Logger.debug(TAG, "Response application installer details (request id: " + requestId + ", result: " + gdResult.getCode() + ")");
        InstallerUrlCallback callback = pendingCallbacks.remove(requestId);
        if (callback != null) {
            // A null installerDetails still fires the pending callback with a null URL, so its
            // waiter is released either way.
            String url = installerDetails == null ? null : installerDetails.getWebApplicationUrl();
            callback.onInstallerUrl(url);
        }
    }

    public void onApplicationDispatchedForInstallation(int requestId, GDResult gdResult) {
    }
}
