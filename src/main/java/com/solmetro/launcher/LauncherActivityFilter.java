/*
 * Decides whether a launcher button applies to a given activity class. The constructor copies the
 * supplied classes and, for the Exclusive method, adds three built-in activity classes.
 * matchesActivity then returns the exclusive flag when any listed class is the target or one of
 * its supertypes, and the negated flag otherwise.
 */
package com.solmetro.launcher;

import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.gd.ui.GDInternalActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class LauncherActivityFilter {

    private static final Collection<Class> EXCLUSIVE_ACTIVITIES = Collections.unmodifiableList(
            Arrays.asList(new Class[]{GDInternalActivity.class, GDIccReceivingActivity.class, LaunchPadActivity.class})
    );

    private final Collection<Class> activities = new ArrayList<>();
    private final boolean exclusive;

    public LauncherActivityFilter(Collection<Class> activities, LauncherButton.ActivitiesTargetingMethod method) {
        if (activities != null) {
            // A null collection gives an empty list, so in non-exclusive mode every target yields
            // true.
            this.activities.addAll(activities);
        }
        if (method == LauncherButton.ActivitiesTargetingMethod.Exclusive) {
            this.activities.addAll(EXCLUSIVE_ACTIVITIES);
        }
        exclusive = method == LauncherButton.ActivitiesTargetingMethod.Exclusive;
    }

    public boolean matchesActivity(Class<?> target) {
        for (Class activity : activities) {
            if (activity.isAssignableFrom(target)) {
                return exclusive;
            }
        }
        return !exclusive;
    }
}
