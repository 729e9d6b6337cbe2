/*
 * Passes raw text through unchanged when reading. When writing, it gives any object's toString,
 * and an empty string for null.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;

public class StringSerializer implements Converter<Object> {
    @Override
    public Object fromJson(String json) {
        return json;
    }

    @Override
    public String toJson(Object object) {
        return object == null ? "" : object.toString();
    }
}
