/*
 * Builds a Presence by passing the parsed JSON object to the Presence constructor, and returns
 * null for text that is not a JSON object. Writing is not supported.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.models.Presence;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceSerializer implements Converter<Presence> {
	@Override
	public Presence fromJson(String json) {
        try {
            return new Presence(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
	}

	@Override
	public String toJson(Presence object) {
		throw new UnsupportedOperationException("No need for serialization");
	}
}
