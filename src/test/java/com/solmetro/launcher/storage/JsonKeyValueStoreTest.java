package com.solmetro.launcher.storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonKeyValueStoreTest {

    // A missing key gives the default; a key put to null reads as null.
    @Test
    public void missingStringGivesTheDefault() {
        JsonKeyValueStore store = new JsonKeyValueStore("{\"personalizationLocalMarker\":null}");
        assertEquals("", store.getString("personalizationOrderList", ""));
        // An explicit JSON null wins over the default: the result is null, not "".
        assertNull(store.getString("personalizationLocalMarker", ""));
    }
}
