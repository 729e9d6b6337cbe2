package com.solmetro.launcher.customization;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import com.solmetro.launcher.LauncherButton;
import com.solmetro.launcher.R;
import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.storage.BitmapStorage;
import com.solmetro.launcher.util.ScreenUtils;
import com.solmetro.launcher.util.ScreenUtils.IconDensity;
import com.solmetro.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizationManagerTest {

    /**
     * Set by setUp so the server start and icon seeding happen only for the first test that runs
     * with this class loaded.
     */
    private static boolean started;

    /** What an earlier run left: customization enabled and icons stored for the given densities. */
    static void storePreviousRun(IconDensity... densities) {
        IconStorage storage = new IconStorage(new BitmapStorage(RuntimeEnvironment.getApplication(), "icons"));
        for (IconDensity density : densities) {
            // Width doubles per ordinal step: MDPI (ordinal 1) gives 48 × 2 = 96 px and XHDPI
            // (ordinal 3) gives 48 × 4 = 192 px, so a width tells which stored icon came back.
            int size = 48 * (density.ordinal() + 1);
            storage.storeIcon(density, Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888), 1L);
        }
        LauncherConfigStore.setCustomizationEnabled(true);
    }

    /** Starts the button on a host activity and checks that it shows the standard pressed icon. */
    static void assertButtonShowsDefaultIcon() {
        LauncherButton.initForApplication(RuntimeEnvironment.getApplication(), Collections.<Class>emptyList(),
                LauncherButton.ActivitiesTargetingMethod.Exclusive);
        TestHost.authorize();
        // A plain Activity is the host; the assertion expects the launch-pad button to be found in
        // it after initForApplication and authorization.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestHost.idle();

        Bitmap standard = ((BitmapDrawable) host.getDrawable(R.drawable.launchpad_icon_pressed)).getBitmap();
        ImageButton button = host.findViewById(R.id.launchpad_button);
        // State 0 of the button's state list is taken as the pressed icon and compared pixel by
        // pixel with the standard resource.
        Bitmap pressed = ((BitmapDrawable) ((StateListDrawable) button.getDrawable()).getStateDrawable(0)).getBitmap();
        assertTrue(pressed.sameAs(standard));
    }

    @Before
    public void setUp() {
        if (started) return;
        started = true;
        TestHost.startServices();
        storePreviousRun(IconDensity.MDPI, IconDensity.XHDPI);
    }

    @Test
    public void densityNamesAndFallbackToNearestStoredDensity() {
        assertEquals(IconDensity.XHDPI, IconDensity.fromName("xhdpi"));
        // Names are matched ignoring case; unknown names and null give UNKNOWN instead of failing.
        assertEquals(IconDensity.XXHDPI, IconDensity.fromName("XXHDPI"));
        assertEquals(IconDensity.UNKNOWN, IconDensity.fromName("tvdpi"));
        assertEquals(IconDensity.UNKNOWN, IconDensity.fromName(null));
        // forName finds the density token anywhere in a file name, and a name without one gives
        // UNKNOWN.
        assertEquals(IconDensity.XXHDPI, ScreenUtils.forName("launcher_xxhdpi.png"));
        assertEquals(IconDensity.HDPI, ScreenUtils.forName("icon-hdpi-v2.png"));
        assertEquals(IconDensity.UNKNOWN, ScreenUtils.forName("launcher.png"));

        // Stored: MDPI (96 px) and XHDPI (192 px); exact, nearest, and on a tie the higher one.
        CustomizationManager manager = CustomizationManager.getInstance();
        assertEquals(96, width(manager.getIcon(IconDensity.MDPI, IconStorage.IconVariant.ACTIVE)));
        // LDPI has no icon and MDPI is nearest. HDPI (ordinal 2) lies midway between MDPI and
        // XHDPI, so the tie goes to XHDPI. XXHDPI falls back to XHDPI.
        assertEquals(96, width(manager.getIcon(IconDensity.LDPI, IconStorage.IconVariant.ACTIVE)));
        assertEquals(192, width(manager.getIcon(IconDensity.HDPI, IconStorage.IconVariant.IDLE)));
        assertEquals(192, width(manager.getIcon(IconDensity.XXHDPI, IconStorage.IconVariant.ACTIVE)));
        // IDLE and ACTIVE both resolve to the single bitmap stored per density.
        assertEquals(96, width(manager.getIcon(IconDensity.MDPI, IconStorage.IconVariant.IDLE)));
    }

    @Test
    public void disabledServiceBringsDefaultIconBack() {
        // The earlier run left customization enabled with icons stored (setUp).
        StubServer.setCustomizationEnabled(false);
        assertButtonShowsDefaultIcon();
    }

    private static int width(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }
}
