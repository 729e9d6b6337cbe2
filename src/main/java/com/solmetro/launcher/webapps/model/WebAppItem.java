/*
 * Base for the web-app launcher items. It keeps the URL for the subclasses' launch code and the
 * raw web-app id. It gives the superclass the string webapp:<id>, for example webapp:42 for id 42,
 * and an empty fourth argument.
 */
package com.solmetro.launcher.webapps.model;

import android.graphics.drawable.Drawable;

import com.solmetro.launcher.apps.LauncherItem;

abstract class WebAppItem extends LauncherItem {

    String url;

    private String webAppId;

    WebAppItem(Drawable icon, String name, String url, String webAppId) {
        super(icon, name, String.format("%s:%s", "webapp", webAppId), "");
        this.url = url;
        this.webAppId = webAppId;
    }

    /**
     * Adds webAppId on top of the superclass's equality and requires the same concrete class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WebAppItem that = (WebAppItem) o;

        return webAppId != null ? webAppId.equals(that.webAppId) : that.webAppId == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (webAppId != null ? webAppId.hashCode() : 0);
        return result;
    }

    @Override
    public String getUniqueId() {
        return webAppId;
    }
}
