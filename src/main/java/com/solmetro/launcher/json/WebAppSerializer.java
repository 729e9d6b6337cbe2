/*
 * Converts one web app record to and from JSON. The record's extra field holds a nested JSON
 * document that describes how the app launches: a URL, or else an appToLaunch, plus a launch mode
 * and a show-in-launcher flag. Any JSONException left uncaught in parseWebApp or parseExtra ends
 * in fromJson, which logs it and returns null. A null result is what AppListSerializer skips.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.webapps.model.WebApp;
import com.solmetro.launcher.webapps.model.WebAppExtras;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppSerializer implements Converter<WebApp>{

    @Override
    public WebApp fromJson(String json) {
        WebApp webApp = null;
        try {
            JSONObject joWebApp = new JSONObject(json);
            webApp = parseWebApp(joWebApp);
        } catch (JSONException e) {
            Logger.info(WebAppSerializer.class, "LAUNCHER_LIB", "Failed to extract webapp. is json wrong?");
        }
        return webApp;
    }

    private WebApp parseWebApp(JSONObject jo) {
        // type, name, id, iconChKey and extra are all required. A missing one throws into
        // fromJson.
        int type = jo.getInt("type");
        String name = jo.getString("name");
        String id = jo.getString("id");
        String iconChKey = jo.getString("iconChKey");

        WebAppExtras extra = parseExtra(jo.getString("extra"));

        return new WebApp(type, id, name, iconChKey, extra);
    }

    private WebAppExtras parseExtra(String extraJson) {

        // extra is read as text and parsed again here, so invalid nested JSON also throws into
        // fromJson.
        JSONObject jo = new JSONObject(extraJson);

        String url = null;
        String appToLaunch = null;
        String launchWithGA;
        String showInLauncher;

        try {
            url = jo.getString("URL");
        } catch (JSONException e) {
            //If url is set, we will ignore the other extra field,
            // if not, we parse assuming there is an "appToLaunch" field that specifies the app to launch when clicked

            try {
                // Reached only when URL is absent. When neither key exists the exception is
                // rethrown, so the whole app is dropped.
                appToLaunch = jo.getString("appToLaunch");
            } catch (JSONException e2) {
                Logger.warn(WebAppSerializer.class, "LAUNCHER_LIB",
                        "Neither url nor appToLaunch fields are found for this shortcut, ignore...");
                throw e2;
            }
        }

        int launchWithGAValue = 0;
        try {
            // launchWithGA is read only for URL apps, and a missing value leaves the mode at 0.
            if (appToLaunch != null) {
                // when an app to launch is set, the launch mode is always 0
                launchWithGA = "0";
            } else {
                launchWithGA = jo.getString("launchWithGA");
            }
            launchWithGAValue = Integer.parseInt(launchWithGA);
        } catch (JSONException e) {
            Logger.info(WebAppSerializer.class, "LAUNCHER_LIB", "launchWithGA is not specified, defaulting to open in native browser");
        }

        // A missing showInLauncher leaves the flag at 0, which AppListSerializer filters out.
        // Example: {"appToLaunch":"x","showInLauncher":"1"} gives a null url, mode 0, appToLaunch
        // x and flag 1.
        int showInLauncherValue = 0;
        try {
            showInLauncher = jo.getString("showInLauncher");
            showInLauncherValue = Integer.parseInt(showInLauncher);
        } catch (JSONException e) {
            Logger.info(WebAppSerializer.class, "LAUNCHER_LIB", "showinLauncher is not specified, defaulting not to show in launcher");
        }

        return new WebAppExtras(url, launchWithGAValue, appToLaunch, showInLauncherValue);
    }


    private String toJsonString(WebApp object) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", object.getType());
            json.put("name", object.getName());
            json.put("id", object.getId());
            json.put("iconChKey", object.getIconChangeKey());
            json.put("extra", extraToJson(object.getExtras()));
        } catch (JSONException e) {

        }
        return json.toString();
    }

    private JSONObject extraToJson(WebAppExtras extras) {
        JSONObject extraJson = new JSONObject();

        try {
            // org.json leaves out a null url or appToLaunch, so a written record keeps only the
            // launch key it was read with.
            extraJson.put("URL", extras.getUrl());
            extraJson.put("showInLauncher", extras.getFlags());
            extraJson.put("appToLaunch", extras.getAppToLaunch());
            extraJson.put("launchWithGA", extras.getLaunchMode());

        } catch (JSONException e) {
        }

        return extraJson;
    }

    @Override
    public String toJson(WebApp object) {
        return toJsonString(object);
    }
}
