/*
 * Keeps the set of coach mark ids already shown, loading it lazily from LauncherConfigStore on
 * first use and saving it after each change. The public methods are synchronized on the class, so
 * they share one cached set, and a failed load starts over with an empty set that is saved at
 * once.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.util.Logger;

import java.util.HashSet;

public class CoachMarkStore {

    private static HashSet<Integer> coachMarks;

    public static synchronized boolean isCoachMarkPending(int coachMark) {
        return !loadCoachMarks().contains(coachMark);
    }

    public static synchronized void markCoachMarkShown(int coachMark) {
        // add returns false for an id already in the set, so a save happens only when the set
        // actually changes.
        if (loadCoachMarks().add(coachMark)) {
            saveCoachMarks();
        }
    }

    public static synchronized void resetCoachMarks() {
        coachMarks = new HashSet<Integer>();
        saveCoachMarks();
    }

    private static void saveCoachMarks() {
        if (coachMarks == null) {
            return;
        }
        if (!LauncherConfigStore.setCoachMarksSeen(coachMarks)) {
            Logger.w(CoachMarkStore.class, "LAUNCHER_LIB", "Can't save coach marks");
        }
    }

    private static HashSet<Integer> loadCoachMarks() {
        if (coachMarks == null) {
            coachMarks = LauncherConfigStore.getCoachMarksSeen();
            if (coachMarks == null) {
                Logger.w(CoachMarkStore.class, "LAUNCHER_LIB", "Can't load coach marks, resetting");
                resetCoachMarks();
            }
        }
        return coachMarks;
    }
}
