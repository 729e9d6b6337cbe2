/*
 * Launch details for one web app. url is the only field that can change after construction;
 * WebAppsManager's URL normalizer rewrites it in place.
 */
package com.solmetro.launcher.webapps.model;

public class WebAppExtras {

    private int flags;

    private String url;

    /**
     * WebAppsManager.toItems treats the value 1 as a request for the service-based launch; any
     * other value yields a UrlWebApp.
     */
    private int launchMode;

    private String appToLaunch;

    public WebAppExtras(String url, int launchMode, String appToLaunch, int flags) {
        this.url = url;
        this.launchMode = launchMode;
        this.appToLaunch = appToLaunch;
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppToLaunch() {
        return appToLaunch;
    }

    /**
     * Leaves out launchMode and flags, which still count in equals and hashCode.
     */
    @Override
    public String toString() {
        return new StringBuilder("WebAppExtras{").append("url='").append(url).append('\'')
                .append(", appToLaunch='").append(appToLaunch).append('\'')
                .append('}').toString();
    }

    public int getLaunchMode() {
        return launchMode;
    }

    /**
     * All four fields must match, and the classes must be exactly the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebAppExtras that = (WebAppExtras) o;

        if (launchMode != that.launchMode) return false;
        if (flags != that.flags) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        return appToLaunch != null ? appToLaunch.equals(that.appToLaunch) : that.appToLaunch == null;

    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + launchMode;
        result = 31 * result + (appToLaunch != null ? appToLaunch.hashCode() : 0);
        result = 31 * result + flags;
        return result;
    }
}
