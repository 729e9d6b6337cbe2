/*
 * Tests how PresenceInfo maps a contact's availability number to a status icon and its secondary
 * presence to the shown message. info builds a fresh PresenceInfo and updates it with a contact
 * carrying the given availability and secondary value, the message "personal" and the note "away
 * note". The first test checks both ends of each range. The second checks that only out-of-office,
 * in any letter case, shows the note instead of the message.
 */
package com.solmetro.launcher.presence;

import com.solmetro.launcher.R;
import com.solmetro.launcher.models.Contact;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rules of PresenceInfo: icon by availability range, message by secondary presence. */
public class PresenceInfoTest {

    private static PresenceInfo info(int availability, String secondary) {
        PresenceInfo info = new PresenceInfo();
        info.update(Contact.createContact("a@example.com", null, availability, secondary, "personal", "away note"));
        return info;
    }

    @Test
    public void availabilityRangesPickTheIcon() {
        // Each row gives the first value, the last value and the expected icon; both 12000–14999
        // and 15000–17999 give away, and values below 3000 or from 18000 give the plain
        // presence_status icon.
        int[][] rangeIcons = {
                {3000, 4499, R.drawable.presence_status_online},
                {4500, 5999, R.drawable.presence_status_online_idle},
                {6000, 7499, R.drawable.presence_status_busy},
                {7500, 8999, R.drawable.presence_status_busy_idle},
                {9000, 11999, R.drawable.presence_status_dnd},
                {12000, 14999, R.drawable.presence_status_away},
                {15000, 17999, R.drawable.presence_status_away},
                {18000, 99999, R.drawable.presence_status},
                {0, 2999, R.drawable.presence_status},
                {100000, 100000, R.drawable.presence_status}};
        for (int[] range : rangeIcons) {
            // The assertion message names which end of the range failed.
            assertEquals("from " + range[0], range[2], info(range[0], null).getIconRes());
            assertEquals("to " + range[1], range[2], info(range[1], null).getIconRes());
        }
    }

    @Test
    public void onlyOutOfOfficeShowsTheOutOfOfficeMessage() {
        for (String secondary : new String[]{null, "", "off-work", "in-a-meeting", "on-the-phone", "in-a-conference",
                "in-presentation", "urgent-interruptions-only", "unknown-state"}) {
            // String.valueOf labels the null case "null" in a failure message.
            assertEquals(String.valueOf(secondary), "personal", info(3000, secondary).getStatusMessage());
        }
        assertEquals("away note", info(3000, "out-of-office").getStatusMessage());
        // Mixed case still selects the note, and an availability of -1 makes no difference to the
        // message.
        assertEquals("away note", info(-1, "Out-Of-Office").getStatusMessage());
    }
}
