/*
 * Pairs a package name with an action type and may carry the AppInfo it was built from. Equality
 * and hashing use only the package and the action type, so two items built from different AppInfo
 * objects are equal when that pair matches.
 */
package com.solmetro.launcher.apps;

public class LaunchItem {
    private AppInfo item;

    private String packageName;
    private int actionType;


    public LaunchItem(String applicationPackage, int actionType) {
        this.packageName = applicationPackage;
        this.actionType = actionType;
    }

    /**
     * Package-private constructor used when items are built from repository apps; the public one
     * leaves item null.
     */
    LaunchItem(String appPackage, int sectionType, AppInfo item) {
        this.packageName = appPackage;
        actionType = sectionType;
        this.item=item;
    }

    public int getActionType() {
        return actionType;
    }

    public AppInfo getItem() {
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LaunchItem that = (LaunchItem) o;

        if (actionType != that.actionType) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + actionType;
        return result;
    }
}
