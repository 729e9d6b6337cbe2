package com.solmetro.launcher.customization;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.solmetro.launcher.LauncherButton;
import com.solmetro.launcher.R;
import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.util.ScreenUtils.IconDensity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizationWithoutProviderTest {

    @Test
    public void noCustomizationProviderClearsStoredStateAndKeepsDefaultIcon() {
        TestHost.startServices();
        TestHost.removeProvidersOf("launcher-customization");
        CustomizationManagerTest.storePreviousRun(IconDensity.MDPI, IconDensity.HDPI, IconDensity.XHDPI);

        LauncherButton.initForApplication(RuntimeEnvironment.getApplication(), Collections.<Class>emptyList(),
                LauncherButton.ActivitiesTargetingMethod.Exclusive);
        TestHost.authorize();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestHost.idle();

        Bitmap standard = ((BitmapDrawable) host.getDrawable(R.drawable.launchpad_icon_pressed)).getBitmap();
        assertTrue(CustomizationManagerTest.pressedImage((ImageButton) host.findViewById(R.id.launchpad_button)).sameAs(standard));
        assertFalse(LauncherConfigStore.isCustomizationEnabled());
        assertTrue(LauncherConfigStore.getCustomizationCacheIcons().isEmpty());
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "icons").list().length);
    }
}
