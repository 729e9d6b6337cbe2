// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.icc;

public enum GDICCForegroundOptions {
    PreferPeerInForeground
}
