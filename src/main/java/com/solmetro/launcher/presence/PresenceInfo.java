/*
 * Mutable presence record built by merging Contact fields and turned into Android string and
 * drawable resource ids for display. update copies each field the contact carries and reports
 * whether any was copied; setAvailability maps a numeric availability code to a status text and
 * icon, then lets a recognised secondary presence replace the text. getStatusMessage returns the
 * out-of-office message while that status is shown and the personal message otherwise.
 */
package com.solmetro.launcher.presence;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.solmetro.launcher.R;
import com.solmetro.launcher.models.Contact;
import com.solmetro.launcher.util.Logger;

public class PresenceInfo {

    private String email;

    private String sipAddress;
    private String personalMessage;
    private String outOfOfficeMessage;
    private int statusTextRes;
    private int iconRes;

    private Drawable.ConstantState constantState;

    private int availabilityCode;

    /**
     * Sticky: once any update or setAvailability call sets it, it stays true.
     */
    private boolean hasUpdate = false;

    private static String cachedText = null;

    PresenceInfo() {
    }

    /**
     * Fields absent from a contact keep earlier values, so partial contacts accumulate; e.g. one
     * with only an email and then one with only a SIP address leaves both set.
     */
    public boolean update(Contact contact) {
        boolean updated = false;
        if (contact.hasEmailAddress()) {
            setEmail(contact.getEmail());
            updated = true;
        }

        if (contact.hasSipAddress()) {
            setSipAddress(contact.getSipAddress());
            updated = true;
        }

        // Availability is applied when the contact is available or carries a secondary presence.
        if (contact.isAvailable() || contact.hasSecondaryPresence()) {
            setAvailability(contact.getAvailability(), contact.getSecondaryPresence());
            updated = true;
        }

        if (contact.hasPersonalMessage()) {
            setPersonalMessage(contact.getPersonalMessage());
            updated = true;
        }

        if (contact.hasOutOfOfficeMessage()) {
            setOutOfOfficeMessage(contact.getOutOfOfficeMessage());
            updated = true;
        }

        hasUpdate = hasUpdate || updated;
        return updated;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public int getIconRes() {
        return iconRes;
    }

    void setAvailability(int code, String secondaryPresence) {
        availabilityCode = code;
        // Starts from the offline text; every branch below then overwrites both text and icon.
        statusTextRes = R.string.presence_offline;
        hasUpdate = true;

        // Available: 3000 - 4499
        if (code >= 3000 && code <= 4499) {
            statusTextRes = R.string.presence_available;
            iconRes = R.drawable.presence_status_online;
        }
        // Available Idle: 4500 - 5999
        else if (code >= 4500 && code <= 5999) {
            statusTextRes = R.string.presence_available_idle;
            iconRes = R.drawable.presence_status_online_idle;
        }
        // Busy: 6000 - 7499
        else if (code >= 6000 && code <= 7499) {
            statusTextRes = R.string.presence_busy;
            iconRes = R.drawable.presence_status_busy;
        }
        // Busy Idle: 7500 - 8999
        else if (code >= 7500 && code <= 8999) {
            statusTextRes = R.string.presence_busy_idle;
            iconRes = R.drawable.presence_status_busy_idle;
        }
        // Do Not Disturb: 9000 - 11999
        else if (code >= 9000 && code <= 11999) {
            statusTextRes = R.string.presence_do_not_disturb;
            iconRes = R.drawable.presence_status_dnd;
        }
        // Be Right Back: 12000 - 14999
        else if (code >= 12000 && code <= 14999) {
            statusTextRes = R.string.presence_be_right_back;
            iconRes = R.drawable.presence_status_away;
        }
        // Away: 15000 - 17999
        else if (code >= 15000 && code <= 17999) {
            statusTextRes = R.string.presence_away;
            iconRes = R.drawable.presence_status_away;
        }
        // Offline: 18000 - 99999
        else if (code >= 18000 && code <= 99999) {
            statusTextRes = R.string.presence_offline;
            iconRes = R.drawable.presence_status;
        }
        else if (code >= 18000 && code <= 99999) {
            statusTextRes = R.string.presence_unknown;
            iconRes = R.drawable.presence_status;
        } else {
            // Codes below 3000 or above 99999 get the unknown text and the plain icon.
            statusTextRes = R.string.presence_unknown;
            iconRes = R.drawable.presence_status;
        }

        // Secondary presence
        if (!TextUtils.isEmpty(secondaryPresence)) {
            int secondaryPresenceRes = 0;
            if ("off-work".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_off_work;
            } else if ("in-a-meeting".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_in_a_meeting;
            } else if ("on-the-phone".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_on_the_phone;
            } else if ("in-a-conference".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_in_a_conference;
            } else if ("out-of-office".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_out_of_office;
            } else if ("in-presentation".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_in_presentation;
            } else if ("urgent-interruptions-only".equalsIgnoreCase(secondaryPresence)) {
                secondaryPresenceRes = R.string.presence_urgent_interruptions_only;
            }

            if (secondaryPresenceRes != 0) {
                // Only the text is replaced; the icon still follows the numeric code.
                statusTextRes = secondaryPresenceRes;
            }
        }

        // Cached drawable state is reset on every availability change.
        constantState = null;
    }

    void setPersonalMessage(String message) {
        this.personalMessage = message;
    }

    void setOutOfOfficeMessage(String message) {
        this.outOfOfficeMessage = message;
    }

    public String getStatusMessage() {
        // The out-of-office text is used only when a secondary presence set that status; it may be
        // null, whereas the personal message falls back to an empty string.
        if (statusTextRes == R.string.presence_out_of_office) {
            return this.outOfOfficeMessage;
        }

        return this.personalMessage != null ? this.personalMessage : "";
    }

    @Override
    public String toString() {
        // Only the masked email is printed, so no other fields reach logs.
        return Logger.mask(email);
    }
}
