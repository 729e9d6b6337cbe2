// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.mam;

import com.solmetro.gd.GDResult;

import java.nio.ByteBuffer;
import java.util.List;

public interface GDMobileApplicationManagementListener {
    void onInstallableApplicationsResponse(int requestId, GDResult result, List<GDEntitlement> entitlements);

    void onApplicationDetailsResponse(int requestId, GDResult result, GDCatalogApplicationDetails details);

    void onReceivedApplicationResource(int requestId, GDResult result, ByteBuffer resource);

    void onApplicationInstallerDetailsResponse(int requestId, GDResult result, GDCatalogApplicationInstallerDetails details);

    void onApplicationDispatchedForInstallation(int requestId, GDResult result);
}
