/*
 * Checks what happens when the settings list no launcher-customization provider. Starting the
 * button must clear the enabled flag, the cached icon list and the stored icon files, and the
 * default icon must stay.
 */
package com.solmetro.launcher.customization;

import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.util.ScreenUtils.IconDensity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizationWithoutProviderTest {

    @Test
    public void noCustomizationProviderClearsStoredStateAndKeepsDefaultIcon() {
        TestHost.startServices();
        // Providers are removed before the earlier-run state is seeded and before the button
        // starts, so the start sees settings without the service.
        TestHost.removeProvidersOf("launcher-customization");
        CustomizationManagerTest.storePreviousRun(IconDensity.MDPI, IconDensity.HDPI, IconDensity.XHDPI);

        CustomizationManagerTest.assertButtonShowsDefaultIcon();
        assertFalse(LauncherConfigStore.isCustomizationEnabled());
        assertTrue(LauncherConfigStore.getCustomizationCacheIcons().isEmpty());
        // list() would return null for a missing folder, so the icons folder must still exist, but
        // emptied.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "icons").list().length);
    }
}
