package com.solmetro.launcher.util;

import android.text.TextUtils;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.GDServiceDetail;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceProviderType;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class GdServiceUtils {

    protected static boolean hasLaunchService(GDServiceProvider provider) {
        boolean result = false;
        // Returns true only for an application-type service whose identifier is
        // "com.solmetro.gdservice.launch". Server-type entries are skipped.
        Vector<GDServiceDetail> servicesFound = provider.getServices();
        if (servicesFound != null) {
            for (GDServiceDetail serviceItem : servicesFound) {
                if (serviceItem.getProviderType() == GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION) {
                    if ("com.solmetro.gdservice.launch".equals(serviceItem.getIdentifier())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the provider's address without a trailing .ICCRECEIVINGACTIVITY component.
     */
    public static String getProviderAddress(GDServiceProvider provider) {
        String address = provider.getAddress();
        if (address == null) {
            return address;
        }
        int lastPoint = address.lastIndexOf(".");
        // lastPoint > 0 keeps an address that starts with the dot unchanged. For example
        // "com.x.app.IccReceivingActivity" becomes "com.x.app", because the check ignores case.
        if (lastPoint > 0
                && "ICCRECEIVINGACTIVITY".equalsIgnoreCase(address.substring(lastPoint + 1))) {
            address = address.substring(0, lastPoint);
        }
        return address;
    }
    /**
     * Used to find com.solmetro.gdservice.launch provider only.
     */
    public static GDServiceProvider findLaunchProvider(String address) {
        return findProvider(address,
                "com.solmetro.gdservice.launch",
                "1.0.0.0");
    }

    /**
     * Locates GD service provider by address
     * @param address target service app address
     * @param serviceName service (API) name
     * @param serviceVersion API version
     * @return found provider, null if not found.
     */
    public static GDServiceProvider findProvider(String address, String serviceName, String serviceVersion) {
        Vector<GDServiceProvider> providers = GDAndroid.getInstance().getServiceProvidersFor(
                serviceName,
                serviceVersion, GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION);
        GDServiceProvider targetProvider = null;
        for (GDServiceProvider provider : providers) {
            // Compares against the stripped address, so the caller must pass an address without
            // the ICC receiving suffix. A provider with a null address throws NullPointerException
            // here.
            if (getProviderAddress(provider).equals(address)) {
                targetProvider = provider;
                break;
            }
        }
        return targetProvider;
    }

    /**
     * Returns the cluster of the first provider that has a non-empty server list, copied and
     * sorted by ascending priority. If no provider has one, returns an empty immutable list.
     */
    public static List<GDAppServer> getServerCluster(String address) {
        Vector<GDServiceProvider> providers = GDAndroid.getInstance().getServiceProvidersFor(
                address, null,
                GDServiceProviderType.GDSERVICEPROVIDERSERVER);
        for (GDServiceProvider provider : providers) {
            List<GDAppServer> serverList = provider.getServerCluster();
            if (serverList != null && !serverList.isEmpty()) {
                ArrayList<GDAppServer> sortedList = new ArrayList<GDAppServer>(serverList);
                Collections.sort(sortedList, new Comparator<GDAppServer>() {
                    @Override
                    public int compare(GDAppServer server1, GDAppServer server2) {
                        // Subtracting the priorities gives ascending order. It stays correct only
                        // while the difference fits in an int.
                        return server1.priority - server2.priority;
                    }
                });
                return sortedList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Verifies if Launch service is available for GD App identified by <code>address</code>
     * @param address address of the GD app which implements com.solmetro.gdservice.launch service.
     * @return boolean as a resul of validation.
     */
    public static boolean isLaunchAvailable(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        GDServiceProvider provider = findLaunchProvider(address);
        if (provider == null) {
            return false;
        }
        return hasLaunchService(provider);
    }

    public static void launch(String action, Object data, GDServiceProvider provider, GDServiceClientListener listener) throws GDServiceException {
        String address = provider.getAddress();
        // The listener is set on GDServiceClient as a whole, not per request, so it replaces any
        // listener set earlier.
        GDServiceClient.setServiceClientListener(listener);
        // Sends to the provider's raw address, including any ICC receiving suffix. The action
        // parameter is not used, and "launch" is always sent.
        GDServiceClient.sendTo(address,
                "com.solmetro.gdservice.launch",
                "1.0.0.0",
                "launch",
                data,
                null,
                GDICCForegroundOptions.PreferPeerInForeground);
    }

    /**
     * Checks whether the package name is one of the Good Access package ids.
     */
    public static boolean isGoodAccessPackage(String packageName) {
        return "com.solmetro.goodaccess.enterprise".equals(packageName)
                || "com.solmetro.gdgma".equals(packageName);
    }
}
