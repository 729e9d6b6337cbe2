/*
 * Checks launcher customization served by the stub server when a host activity is set up. The
 * launcher icons are downloaded starting from the screen's density. The xhdpi image becomes the
 * launcher button's pressed state, a half-transparent copy becomes its idle state, and the launch
 * pad's close button uses the same image. The xhdpi qualifier fixes the density the order starts
 * from, and native graphics mode lets real bitmaps be decoded and compared.
 */
package com.solmetro.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import com.solmetro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherButtonCustomizationTest {

    @Test
    public void enabledCustomizationFetchesNearestIconsFirstAndSkinsButtonAndClose() throws Exception {
        StubServer server = TestHost.startServices();
        // An empty exclusion list leaves the plain Activity built below eligible for the button.
        LauncherButton.initForApplication(RuntimeEnvironment.getApplication(), Collections.<Class>emptyList(),
                LauncherButton.ActivitiesTargetingMethod.Exclusive);
        TestHost.authorize();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestHost.idle();

        List<String> icons = new ArrayList<>();
        for (String request : server.requests()) {
            // Keeps only the file name after the last slash, in request order.
            if (request.startsWith("GET /api/getlauncherimage/")) icons.add(request.substring(request.lastIndexOf('/') + 1));
        }
        // The screen's density first, then by distance (on a tie the higher density first).
        assertEquals(Arrays.asList("launcher_xhdpi.png", "launcher_xxhdpi.png", "launcher_hdpi.png", "launcher_mdpi.png"), icons);
        byte[] png = Files.readAllBytes(Paths.get("stubs/data/icons/launcher_xhdpi.png"));
        // Decodes the same file the stub server serves, for comparison with what the button shows.
        Bitmap served = BitmapFactory.decodeByteArray(png, 0, png.length);
        StateListDrawable states = (StateListDrawable) ((ImageButton) host.findViewById(R.id.launchpad_button)).getDrawable();
        // The state list holds the pressed image at index 0 and the idle image at index 1.
        Bitmap pressed = ((BitmapDrawable) states.getStateDrawable(0)).getBitmap();
        Bitmap idle = ((BitmapDrawable) states.getStateDrawable(1)).getBitmap();
        assertTrue(pressed.sameAs(served));
        // Idle alpha is half the served alpha at the centre pixel, within 1 for rounding; e.g. 255
        // gives 127.
        assertEquals(Color.alpha(served.getPixel(48, 48)) / 2, Color.alpha(idle.getPixel(48, 48)), 1);

        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        ImageButton close = pad.findViewById(R.id.launchpad_close);
        // The close button gets the served bitmap unchanged.
        assertTrue(((BitmapDrawable) close.getDrawable()).getBitmap().sameAs(served));
    }
}
