/*
 * One web app as described by the server: type, id, name, icon change key and launch extras. The
 * extras object is held by reference, and its URL can be rewritten in place after construction.
 * Equality and hashing cover all five fields, so a new iconChangeKey or any changed extras field
 * makes two entries unequal.
 */
package com.solmetro.launcher.webapps.model;

public class WebApp {

    private int type;

    private String id;

    private String name;

    private String iconChangeKey;

    private WebAppExtras extras;

    public WebApp(int type, String id, String name, String iconChangeKey, WebAppExtras extras) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.iconChangeKey = iconChangeKey;
        this.extras = extras;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconChangeKey() {
        return iconChangeKey;
    }

    public WebAppExtras getExtras() {
        return extras;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a WebApp; null fields are
     * compared null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebApp webApp = (WebApp) o;

        if (type != webApp.type) return false;
        if (id != null ? !id.equals(webApp.id) : webApp.id != null) return false;
        if (name != null ? !name.equals(webApp.name) : webApp.name != null) return false;
        if (iconChangeKey != null ? !iconChangeKey.equals(webApp.iconChangeKey) : webApp.iconChangeKey != null) return false;
        return extras != null ? extras.equals(webApp.extras) : webApp.extras == null;

    }

    /**
     * Hashes the same five fields that equals compares, with type folded in last, so equal objects
     * hash alike.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (iconChangeKey != null ? iconChangeKey.hashCode() : 0);
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    /**
     * Leaves out type, although type takes part in equality.
     */
    @Override
    public String toString() {
        return new StringBuilder("WebApp{")
                .append("id='").append(id).append('\'')
                .append(", name='").append(name).append('\'')
                .append(", iconChangeKey='").append(iconChangeKey).append('\'')
                .append(", webAppExtras=").append(extras)
                .append('}').toString();
    }
}
