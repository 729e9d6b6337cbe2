/*
 * Reads one server-supplied custom icon from JSON: its name, URI, optional base64 image,
 * timestamp, and a density type that ScreenUtils derives from the name. A missing name or uri
 * gives an empty string, a missing timestamp gives 0, and a missing image stays null.
 */
package com.solmetro.launcher.models;

import com.solmetro.launcher.util.ScreenUtils;

import org.json.JSONObject;

public class CustomIcon {

    private String name;

    private String url;

    private ScreenUtils.IconDensity type;

    private long timestamp;

    private String image;

    public CustomIcon(JSONObject json) {
        name = json.optString("name");
        url = json.optString("uri");
        image = json.optString("image", null);
        timestamp = json.optLong("timeStamp");
        type = ScreenUtils.forName(name);
    }

    public String getBase64Image() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public ScreenUtils.IconDensity getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
