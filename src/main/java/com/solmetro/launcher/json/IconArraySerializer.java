/*
 * Reads the icon list response, {"respBody":{"icons":[{"Id":...,"icon":...}]}}, into an array of
 * WebAppIcon. Writing is not supported.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.webapps.model.WebAppIcon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconArraySerializer implements Converter<WebAppIcon[]> {
	@Override
	public WebAppIcon[] fromJson(String iconDataJson) {
		WebAppIcon[] iconArray = null;
		try {
			JSONObject joIconList = new JSONObject(iconDataJson);
			JSONObject joIconListResponse = joIconList.getJSONObject("respBody");
			JSONArray jsonArr = joIconListResponse.getJSONArray("icons");

			// The array is sized before any icon is parsed. A failure at icon i is logged, and the
			// returned array keeps null in every slot from i onward. A failure before this line
			// returns null.
			iconArray = new WebAppIcon[jsonArr.length()];

			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jo = jsonArr.getJSONObject(i);

				iconArray[i] = parseIcon(jo);
			}
		} catch (JSONException e) {
			Logger.error(IconArraySerializer.class, "LAUNCHER_LIB", "Error parsing icon data", e);
		}

		return iconArray;
	}

	private WebAppIcon parseIcon(JSONObject jo) {
		String id = jo.getString("Id");
		String icon = jo.getString("icon");
		return new WebAppIcon(id, icon);
	}

	@Override
	public String toJson(WebAppIcon[] object) {
		throw new UnsupportedOperationException("No need for serialization");
	}
}
