// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

import java.util.List;

public interface GDEntitlementVersionsRequestCallback {
    void onReceivedEntitlementVersions(int requestId, int gdError, List<GDVersion> entitledVersions);
}
