/*
 * Parses one custom icon by handing the parsed JSON object to the CustomIcon constructor.
 * Malformed JSON prints a stack trace and yields null.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.models.CustomIcon;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomIconSerializer implements Converter<CustomIcon> {

    @Override
    public CustomIcon fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new CustomIcon(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toJson(CustomIcon object) {
        return null;
    }

}
