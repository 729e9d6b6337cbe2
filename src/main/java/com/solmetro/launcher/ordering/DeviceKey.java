/*
 * Builds a per-device key from the manufacturer and model. Each is stripped to ASCII letters and
 * digits, upper-cased, and the two are joined with an underscore; for example, a model of "Pixel
 * 3a" becomes "PIXEL3A".
 */
package com.solmetro.launcher.ordering;

import android.os.Build;

import java.util.Locale;

class DeviceKey {
    final static String deviceKey =
            String.format("%s_%s",
                    sanitize(Build.MANUFACTURER).toUpperCase(Locale.ENGLISH),
                    sanitize(Build.MODEL).toUpperCase(Locale.ENGLISH));

    private static String sanitize(String s) {
        return s.replaceAll("[^A-Za-z0-9]", "");
    }
}
