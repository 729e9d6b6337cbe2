/*
 * Reads policy data, given as one JSON object or an array of them, into a Policies with boolean
 * entries and string markers keyed by id, and writes it back. Each object is either a marker
 * record, {"id":..,"marker":..}, or a policy record whose keys other than id map to 1 or 0. Policy
 * keys carry an .action. segment in JSON that is removed on reading and added back on writing.
 * Text in neither form yields Policies.EMPTY.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.models.Policies;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoliciesSerializer implements Converter<Policies> {

    private Policies parsePolicies(JSONObject root) {

        if (root == null) return Policies.EMPTY;

        Map<String,Boolean> entries = new HashMap<String, Boolean>();
        Map<String,String> markers = new HashMap<String, String>();

        try {
            populatePolicies(root, entries, markers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new Policies(null, entries, markers);
    }

    private Policies parsePoliciesArray(JSONArray root) {

        if (root == null) return Policies.EMPTY;

        Map<String,Boolean> entries = new HashMap<String, Boolean>();
        Map<String,String> markers = new HashMap<String, String>();

        // A bad element is reported and skipped while the rest are still read. Entries from all
        // elements merge into one map, and a later duplicate key replaces an earlier one.
        for (int i = 0, size = root.length(); i < size; i++) {
            try {
                JSONObject jsonObject = root.getJSONObject(i);
                populatePolicies(jsonObject, entries, markers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new Policies(null, entries, markers);
    }

    private void populatePolicies(JSONObject jsonObject, Map<String, Boolean> entries, Map<String, String> markers) {

        // Removing id first takes it out of the object, so the key loop below never treats it as a
        // policy.
        String id = (String)jsonObject.remove("id");

        // A marker record contributes only its marker. Any other keys in it are ignored.
        if (jsonObject.has("marker")) {
            markers.put(id, jsonObject.getString("marker"));
        }
        else {
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                // optInt gives 0 for a value that is not a number, so only 1 reads as true. For
                // example, "camera.action.allow":1 becomes camera.allow = true.
                Boolean value = jsonObject.optInt(key, 0) == 1;
                entries.put(fromActionKey(key), value);
            }
        }
    }

    private JSONArray markersToJson(Policies policies) {
        JSONArray json = new JSONArray();

        // One entry per marker.
        for (Map.Entry<String,String> entry : policies.getMarkers().entrySet()) {
            JSONObject marker = new JSONObject();
            try {
                marker.put("id", entry.getKey());
                marker.put("marker", entry.getValue());
            } catch (JSONException e) {
            }
            json.put(marker);
        }

        return json;
    }

    private JSONObject policiesToJson(Policies policies) {
        JSONObject json = new JSONObject();
        try {
            // With a null id, org.json leaves the key out, so the policy record written by
            // toJson's null-id branch carries no id.
            json.put("id", policies.getId());
            Set<Map.Entry<String,Boolean>> entries = policies.getPolicies().entrySet();
            for(Map.Entry<String,Boolean> entry : entries) {
                json.put(toActionKey(entry.getKey()),entry.getValue() ? 1 : 0);
            }
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Inserts action before the last segment, so "camera.allow" becomes "camera.action.allow". The
     * key must contain a dot, because lastIndexOf returning -1 makes substring throw.
     */
    private String toActionKey(String key) {
        String prefix = key.substring(0, key.lastIndexOf('.'));
        String action = key.substring(key.lastIndexOf('.') + 1);
        return prefix + ".action." + action;
    }

    private String fromActionKey(String key) {
        return key.replaceFirst("\\.action\\.", ".");
    }

    @Override
    public Policies fromJson(String json) {
        try {
            return parsePoliciesArray(new JSONArray(json));
        } catch (JSONException e) {
            try {
                return parsePolicies(new JSONObject(json));
            } catch (JSONException ex) {
                return Policies.EMPTY;
            }
        }
    }

    @Override
    public String toJson(Policies object) {
        // A non-null id writes the policy entries. A null id (a marker upload, or what fromJson
        // read) writes one entry per marker and the policy entries as one more, when there are
        // any: a single entry as an object, several as an array, the two forms fromJson reads.
        if (object.getId() != null) {
            return policiesToJson(object).toString();
        }
        JSONArray json = markersToJson(object);
        if (!object.getPolicies().isEmpty()) {
            json.put(policiesToJson(object));
        }
        // With no markers and no policies the array is empty and is written as [].
        return json.length() == 1 ? json.opt(0).toString() : json.toString();
    }
}
