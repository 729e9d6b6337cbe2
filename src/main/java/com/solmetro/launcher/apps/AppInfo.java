/*
 * Holds one installed app's icon, label and package name, plus the section shortcuts parsed for
 * it, sorted into three lists. Section descriptors go in through addSection, which routes each by
 * type and restriction, and come out as read-only views. Equality and hashing use only the package
 * name, so a hash set keeps one entry per package.
 */
package com.solmetro.launcher.apps;

import android.graphics.drawable.Drawable;

import com.solmetro.launcher.util.GdServiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInfo {
    protected Drawable icon;
    private String label;
    private String packageName;
    /**
     * Computed once in the constructor from the package name and never refreshed afterwards.
     */
    private boolean isGoodApp;
    private ArrayList<AppDescriptor> sections = new ArrayList<AppDescriptor>();
    private ArrayList<AppDescriptor> restrictedSections = new ArrayList<AppDescriptor>();
    private ArrayList<AppDescriptor> urgentSections = new ArrayList<AppDescriptor>();

    public AppInfo(Drawable icon,
                   String label,
                   String packageName) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;

        isGoodApp = GdServiceUtils.isLaunchAvailable(packageName);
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

    public boolean isGoodApp() {
        return isGoodApp;
    }

    /**
     * Returns false and adds nothing when an equal descriptor is already in the plain list.
     * Otherwise type 2 wins over the restriction flag, so a restricted section of type 2 lands in
     * the urgent list.
     */
    public boolean addSection(AppDescriptor sectionInfo) {
        if (sections.contains(sectionInfo)) {
            return false;
        }
        // section type 2 marks urgent sections
        if (sectionInfo.getSectionType() == 2) {
            urgentSections.add(sectionInfo);
        } else if (sectionInfo.isRestricted()) {
            restrictedSections.add(sectionInfo);
        } else {
            sections.add(sectionInfo);
        }

        return true;
    }

    public List<AppDescriptor> getSections() {
        return Collections.unmodifiableList(sections);
    }

    public List<AppDescriptor> getUrgentSections() {
        return Collections.unmodifiableList(urgentSections);
    }

    public List<AppDescriptor> getRestrictedSections() {
        return Collections.unmodifiableList(restrictedSections);
    }

    /**
     * Counts plain and restricted sections only; urgent ones are reported separately by
     * hasUrgentSections.
     */
    public boolean hasSections() {
        return (sections != null && sections.size() > 0) || (restrictedSections != null && restrictedSections.size() > 0);
    }

    public boolean hasUrgentSections() {
        return urgentSections != null && urgentSections.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;

        AppInfo appInfo = (AppInfo) o;

        if (!packageName.equals(appInfo.packageName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
