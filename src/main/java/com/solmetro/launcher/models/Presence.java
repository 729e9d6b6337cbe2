/*
 * Parses a presence update from JSON: a sequence number, an expiry in the same units as
 * DEFAULT_EXPIRY, and the list of contacts. The no-argument constructor leaves the sequence and
 * expiry at 0, not 180, and the list empty.
 */
package com.solmetro.launcher.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presence {

    private static final int DEFAULT_EXPIRY = 180;
    private final List<Contact> contactList = new ArrayList<Contact>();
    private long sequence;
    private int expiry;

    public Presence() {

    }

    public Presence(JSONObject json) {
        // A missing sequence becomes 0, and a missing expiry becomes 180.
        sequence = json.optLong("sequence");
        expiry = json.optInt("expiry", DEFAULT_EXPIRY);
        contactList.addAll(createContactListFromJSONArray(json.optJSONArray("contacts")));
    }

    /**
     * A missing or non-array "contacts" gives an empty list. Elements that are not JSON objects
     * are skipped, so [{...}, 5, {...}] yields two contacts.
     */
    private List<Contact> createContactListFromJSONArray(JSONArray json) {
        if (json == null) {
            return Collections.emptyList();
        }

        List<Contact> contacts = new ArrayList<Contact>();
        final int length = json.length();

        for (int i = 0; i < length; ++i) {
            try {
                contacts.add(new Contact(json.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
        }

        return contacts;
    }

    public long getSequence() {
        return sequence;
    }

    public int getExpiry() {
        return expiry;
    }

    public List<Contact> getContactList() {
        return contactList;
    }
}
