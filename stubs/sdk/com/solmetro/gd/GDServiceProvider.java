// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

import java.util.Vector;

public class GDServiceProvider {
    private final String identifier;
    private final String address;
    private final Vector<GDServiceDetail> services;
    private final Vector<GDAppServer> serverCluster;

    public GDServiceProvider(String identifier, String address, Vector<GDServiceDetail> services, Vector<GDAppServer> serverCluster) {
        this.identifier = identifier;
        this.address = address;
        this.services = services;
        this.serverCluster = serverCluster;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAddress() {
        return address;
    }

    public Vector<GDServiceDetail> getServices() {
        return services;
    }

    public Vector<GDAppServer> getServerCluster() {
        return serverCluster;
    }
}
