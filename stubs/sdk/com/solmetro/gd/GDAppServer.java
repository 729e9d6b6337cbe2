// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

import java.util.Objects;

public class GDAppServer {
    public String server;
    public int port;
    public int priority;

    public GDAppServer(String server, int port, int priority) {
        this.server = server;
        this.port = port;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GDAppServer)) return false;
        GDAppServer other = (GDAppServer) o;
        return port == other.port && priority == other.priority && Objects.equals(server, other.server);
    }

    @Override
    public int hashCode() {
        return Objects.hash(server, port, priority);
    }
}
