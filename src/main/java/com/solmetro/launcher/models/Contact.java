/*
 * Holds one contact's presence details: email, SIP address, availability code, secondary presence,
 * personal message and out-of-office text. A contact is built either from a JSON object, with the
 * key mapping set in the constructor, or field by field through createContact. Missing strings
 * stay null and a missing availability is -1, and the has and is methods test for exactly those
 * markers.
 */
package com.solmetro.launcher.models;

import org.json.JSONObject;

public class Contact {

    /**
     * isNullError treats the error as absent when it is null or equals this literal text.
     */
    private static final String NULL = "null";

    private String error;
    private String email;
    private String sipAddress;
    private int availability;
    private String secondaryPresence;
    private String personalMessage;
    private String outOfOfficeMessage;

    public Contact() {

    }

    /**
     * The key "id" fills email, "message" fills the personal message and "outofoffice" fills the
     * out-of-office text; each missing key leaves null, or -1 for availability.
     */
    public Contact(JSONObject json) {
        error = json.optString("error", null);
        email = json.optString("id", null);
        sipAddress = json.optString("sipaddress", null);
        availability = json.optInt("availability", -1);
        secondaryPresence = json.optString("secondarypresence", null);
        personalMessage = json.optString("message", null);
        outOfOfficeMessage = json.optString("outofoffice", null);
    }

    /**
     * The error stays null here, so isNullError returns true for contacts made this way.
     */
    public static Contact createContact(String email, String sipAddress, int availability, String secondaryPresence,
            String personalMessage,
            String outOfOfficeMessage) {
        Contact contact = new Contact();
        contact.email = email;
        contact.sipAddress = sipAddress;
        contact.availability = availability;
        contact.secondaryPresence = secondaryPresence;
        contact.personalMessage = personalMessage;
        contact.outOfOfficeMessage = outOfOfficeMessage;
        return contact;
    }

    public boolean isNullError() {
        return error == null || NULL.equals(error);
    }

    public boolean hasEmailAddress() {
        return getEmail() != null;
    }

    public String getEmail() {
        return email;
    }

    public boolean hasSipAddress() {
        return getSipAddress() != null;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public int getAvailability() {
        return availability;
    }

    /**
     * This only checks that an availability value was supplied: 0 counts as available, and only -1
     * does not.
     */
    public boolean isAvailable() {
        return getAvailability() != -1;
    }

    public String getSecondaryPresence() {
        return secondaryPresence;
    }

    public boolean hasSecondaryPresence() {
        return getSecondaryPresence() != null;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    public boolean hasPersonalMessage() {
        return getPersonalMessage() != null;
    }

    public String getOutOfOfficeMessage() {
        return outOfOfficeMessage;
    }

    public boolean hasOutOfOfficeMessage() {
        return getOutOfOfficeMessage() != null;
    }
}
