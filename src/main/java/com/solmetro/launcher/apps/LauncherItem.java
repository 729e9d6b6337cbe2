/*
 * Base for launcher tiles: holds icon, label, package and activity, and defines identity by
 * package plus activity name. Subclasses supply the type code and how to launch.
 */
package com.solmetro.launcher.apps;

import android.app.Activity;
import android.graphics.drawable.Drawable;

@SuppressWarnings("RedundantIfStatement")
public abstract class LauncherItem {

    Drawable icon;
    String label;
    String packageName;
    String activityName;

    public LauncherItem(final Drawable icon, final String label, final String packageName, final String activityName) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public abstract int getType();

    /**
     * Joins the two names with a dot; for example, package a.b and activity Main give a.b.Main.
     */
    public String getUniqueId() {
        return String.format("%s.%s", packageName, activityName);
    }

    public abstract void launch(final Activity context);

    /**
     * Compares only activity and package names, matching hashCode. Both names must be non-null, or
     * equals and hashCode throw.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof LauncherItem)) return false;

        final LauncherItem info = (LauncherItem) o;

        if (!activityName.equals(info.activityName)) return false;
        if (!packageName.equals(info.packageName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        result = 31 * result + activityName.hashCode();
        return result;
    }
}
