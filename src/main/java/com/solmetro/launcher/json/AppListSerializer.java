/*
 * Converts the web app list response, {"respBody":{"chKey":...,"apps":[...]}}, to and from a
 * WebAppsResponse. Each apps entry is itself a JSON string that the registered WebApp converter
 * handles, so this class only deals with the outer envelope. Reading drops entries that fail to
 * parse or are not meant for the launcher. A malformed envelope yields null.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.api.response.Converter.ConverterRegistry;
import com.solmetro.launcher.webapps.model.WebApp;
import com.solmetro.launcher.webapps.model.WebAppsResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListSerializer implements Converter<WebAppsResponse> {

    /**
     * Looked up once per instance. Both parseApps and toJsonArray go through it.
     */
    private final Converter<WebApp> webAppSerializer = ConverterRegistry.find(WebApp.class, ContentType.JSON);

    @Override
    public WebAppsResponse fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return parseAppList(jsonObject);
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * A missing respBody, apps or chKey throws JSONException, which fromJson turns into null.
     */
    private WebAppsResponse parseAppList(JSONObject responseJson) {
        JSONObject respBodyJson = responseJson.getJSONObject("respBody");
        JSONArray appsJsonArray = respBodyJson.getJSONArray("apps");

        String chKey = respBodyJson.getString("chKey");

        List<WebApp> apps = parseApps(appsJsonArray);

        return new WebAppsResponse(chKey, apps);
    }

    private List<WebApp> parseApps(JSONArray appsJsonArray) {

        List<WebApp> webApps = new ArrayList<WebApp>();

        for (int i = 0; i < appsJsonArray.length(); i++) {

            String webAppJson = appsJsonArray.getString(i);
            WebApp webApp = this.webAppSerializer.fromJson(webAppJson);

            // Skip 'Bad' webapps
            if (webApp == null ) continue;

            // keep only type 0 entries marked to show in the launcher
            if (webApp.getType() == 0) {
                // The flags value is what WebAppSerializer reads from showInLauncher. So only
                // entries with type 0 and showInLauncher 1 are kept, and type 0 with flags 0 is
                // dropped.
                if (webApp.getExtras().getFlags() == 1) {
                        webApps.add(webApp);
                }
            }
        }
        return webApps;
    }

    private JSONArray toJsonArray(List<WebApp> object) {
        JSONArray array = new JSONArray();

        for (WebApp app : object) {
            // Each app goes in as a string, the same form that parseApps reads back with
            // getString.
            array.put(webAppSerializer.toJson(app));
        }

        return array;
    }

    @Override
    public String toJson(WebAppsResponse object) {

        JSONObject jsonObject = new JSONObject();
        JSONObject entity = new JSONObject();
        try {
            entity.put("chKey", object.getChangeKey());
            entity.put("apps", toJsonArray(object.getWebApps()));
            jsonObject.put("respBody", entity);
        } catch (JSONException e) {
        }

        return jsonObject.toString();
    }
}
