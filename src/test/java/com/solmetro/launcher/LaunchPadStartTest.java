/*
 * Checks that, with stub services running and the host authorized, a freshly set-up
 * LaunchPadActivity stays open and shows a visible grid with at least one item, the profile row
 * with its name view, and the close button.
 */
package com.solmetro.launcher;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchPadStartTest {

    @Test
    public void authorizedHostOpensLaunchPadWithGridProfileAndClose() {
        TestHost.startServices();
        TestHost.authorize();

        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted loading finish before the grid's adapter is read.
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        TestHost.idle();

        assertFalse(pad.isFinishing());
        RecyclerView grid = pad.findViewById(R.id.appsRecyclerView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertNotNull(grid.getAdapter());
        assertTrue(grid.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.profile_row).getVisibility());
        assertNotNull(pad.findViewById(R.id.profileName));
        assertEquals(View.VISIBLE, pad.findViewById(R.id.launchpad_close).getVisibility());
    }
}
