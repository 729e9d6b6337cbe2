/*
 * An icon id paired with its encoded image, parsed from the getAppsIcon reply and handed to
 * WebAppsCache for saving and lookup.
 */
package com.solmetro.launcher.webapps.model;

public class WebAppIcon {

    private String id;

    private String encodedImage;


    public WebAppIcon(String id, String encodedImage) {
        this.id = id;
        this.encodedImage = encodedImage;
    }

    public String getId() {
        return id;
    }

    public String getEncodedImage() {
        return encodedImage;
    }

    /**
     * Includes the full encoded image, so the result can be very long.
     */
    @Override
    public String toString() {
        return new StringBuilder("WebAppIcon{")
                .append("id='").append(id).append('\'')
                .append(", encodedImage='").append(encodedImage).append('\'')
                .append('}').toString();
    }
}
