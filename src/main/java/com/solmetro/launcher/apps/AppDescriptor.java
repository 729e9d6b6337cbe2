/*
 * A value object describing one launchable section. Its identity is package name plus action:
 * equals, hashCode and toString all use only those two fields. The policy accessors map onto the
 * same fields: restricted gives the policy-controlled flag, packageName the namespace and action
 * the name.
 */
package com.solmetro.launcher.apps;

import android.graphics.drawable.Drawable;

/**
 * One launchable section of an app, read from the app's section configuration. Its policy key is
 * "package.action"; only restricted sections are governed by policies.
 */
public class AppDescriptor {
    private final String label;
    private final Drawable icon;
    private final String packageName;
    private final String action;
    private final int sectionType;
    private final boolean restricted;

    public AppDescriptor(String label, Drawable icon, String packageName, String action, int sectionType, boolean restricted) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.action = action;
        this.sectionType = sectionType;
        this.restricted = restricted;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return action;
    }

    public int getSectionType() {
        return sectionType;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Exactly the restricted flag, so only restricted sections are looked up in a policy map.
     */
    public boolean isPolicyControlled() {
        return restricted;
    }

    public String getPolicyNamespace() {
        return packageName;
    }

    public String getPolicyName() {
        return action;
    }

    /**
     * A section is identified by its package and action.
     */
    @Override
    public boolean equals(Object o) {
        // Label, icon, section type and restricted are ignored: two descriptors of "com.x" /
        // "reports" with different labels are equal, and a HashSet keeps one. Both packageName and
        // action must be non-null, or equals and hashCode throw.
        if (this == o) return true;
        if (!(o instanceof AppDescriptor)) return false;
        AppDescriptor other = (AppDescriptor) o;
        return packageName.equals(other.packageName) && action.equals(other.action);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal descriptors hash alike.
        return 31 * packageName.hashCode() + action.hashCode();
    }

    @Override
    public String toString() {
        // The policy key, such as "com.x.reports" for package "com.x" and action "reports".
        return packageName + "." + action;
    }
}
