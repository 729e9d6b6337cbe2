/*
 * Turns an icon customization response into a Customization that holds an enable flag, a server
 * icon set version and a list of icons. Reading never returns null. Any JSONException, including a
 * missing IconCustomization object, falls back to a disabled customization with an empty version
 * and no icons.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.models.CustomIcon;
import com.solmetro.launcher.models.Customization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationSerializer implements Converter<Customization> {

    private Customization parseCustomization(JSONObject jsonObject) {
        JSONObject customizationJSON = jsonObject.getJSONObject("IconCustomization");
        if (customizationJSON == null) {
            throw new JSONException("Invalid customization response format");
        }

        // A missing enable means false and a missing serverVersion means an empty string. Only
        // IconCustomization itself is required.
        boolean enable = customizationJSON.optBoolean("enable", false);
        String iconSetVersion = customizationJSON.optString("serverVersion", "");

        // optJSONArray gives null when images is absent or not an array, and parseIcons maps that
        // to an empty list.
        List<CustomIcon> icons = parseIcons(customizationJSON.optJSONArray("images"));

        return new Customization(enable, iconSetVersion, icons);
    }

    private List<CustomIcon> parseIcons(JSONArray imageArray) {

        if (imageArray == null) {
            return Collections.emptyList();
        }

        List<CustomIcon> icons = new ArrayList<CustomIcon>();
        for (int i = 0, arrayLength = imageArray.length(); i < arrayLength; ++i) {
            // An element that is not an object throws JSONException, so one bad image discards the
            // whole customization in favour of the fallback in fromJson.
            JSONObject iconObj = imageArray.getJSONObject(i);
            icons.add(new CustomIcon(iconObj));
        }
        return icons;
    }

    @Override
    public Customization fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return parseCustomization(jsonObject);
        } catch (JSONException e) {
            return new Customization(false, "", Collections.<CustomIcon>emptyList());
        }
    }

    private String encodeCustomization(Customization object) {
        //TODO serialize
        return null;
    }

    @Override
    public String toJson(Customization object) {
        return encodeCustomization(object).toString();
    }

}
