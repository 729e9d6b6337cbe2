package com.solmetro.launcher;

import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.geometry.Point;
import com.solmetro.launcher.geometry.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Placement, clamping and reset of the launcher button's positioner. Border 10 and extra space 20
 * leave a free area (target) 40 px smaller than the window; positions are the button's top-left.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupPositionerTest {

    private final List<String> reported = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new, empty container directory per test, so no saved position from another test is
        // read back.
        System.setProperty("gd.container", Files.createTempDirectory("gd-container").toString());
        LauncherConfigStore.setLauncherPosition(PopupPositioner.noPosition);
    }

    private PopupPositioner positioner() {
        return PopupPositioner.builder().setBorder(10).setExtraSpace(20)
                .setCallback((origin, valid) -> reported.add(valid ? origin.getX() + "," + origin.getY() : "invalid"))
                .build();
    }

    private String last() {
        return reported.get(reported.size() - 1);
    }

    @Test
    public void placementRules() {
        PopupPositioner first = positioner();
        // Never placed: the window's bottom-right corner raised by 120, kept in the free area, plus the border.
        first.show(new Size(440, 520), new Size(0, 0));
        // (440, 520-120) = (440, 400), clamped to the 400x480 free area, gives (400, 400); plus
        // the border 10 that is (410, 410).
        assertEquals("410,410", last());

        // The next window keeps the fraction (1, 400/480) of its free area, shifted by its offset.
        PopupPositioner next = positioner();
        next.show(new Size(840, 1000), new Size(0, 24));
        // Free area 800x960: x = 1 * 800, y = 400/480 * 960 = 800; plus the border 10 and the
        // offset (0, 24): (810, 834).
        assertEquals("810,834", last());
        // The anchor size is the window plus its offset: 840 by 1000 + 24.
        assertEquals("840,1024", next.getAnchorSize().getWidth() + "," + next.getAnchorSize().getHeight());
    }

    @Test
    public void clampingRules() {
        PopupPositioner positioner = positioner();
        positioner.updateBounds(new Point(100, 200));
        assertEquals("drags before the first placement are ignored", 0, reported.size());

        positioner.show(new Size(440, 520), new Size(0, 24));
        // The point is clamped to x 0..400 and y 24..504 (the free area shifted by the offset),
        // then the border 10 is added: the extremes are 10..410 and 34..514.
        positioner.updateBounds(new Point(100, 200));
        assertEquals("110,210", last());
        positioner.updateBounds(new Point(-50, 5000));
        assertEquals("10,514", last());
        positioner.updateBounds(new Point(5000, -50));
        assertEquals("410,34", last());
    }

    @Test
    public void resetRules() {
        PopupPositioner positioner = positioner();
        positioner.show(new Size(440, 520), new Size(0, 0));
        positioner.updateBounds(new Point(100, 200));

        // A window smaller than border, extra space and border unplaces the button and ignores drags.
        positioner.show(new Size(39, 520), new Size(0, 0));
        assertEquals("invalid", last());
        assertFalse(positioner.isPositioned());
        positioner.updateBounds(new Point(0, 0));
        assertEquals("invalid", last());

        // The saved place survives the reset and comes back once the window fits again.
        positioner.show(new Size(440, 520), new Size(0, 0));
        // The drag to (110, 210) is what was saved; at the same size its fractions map back to it.
        assertEquals("110,210", last());
    }
}
