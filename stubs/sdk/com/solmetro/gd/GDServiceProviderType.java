// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

public enum GDServiceProviderType {
    GDSERVICEPROVIDERAPPLICATION, GDSERVICEPROVIDERSERVER
}
