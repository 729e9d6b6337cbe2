/*
 * Lets a source add package names into a set the caller owns.
 */
package com.solmetro.launcher.apps;

import java.util.Set;

public interface PackageCollector {
    void collectPackages(Set<String> collection);
}
