/*
 * String and image helpers: an e-mail check, HTTP URL tests, a Uri path helper, lookups of the
 * current user and of server-type providers through GDAndroid, and thumbnail extraction from raw
 * image bytes.
 */
package com.solmetro.launcher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceProviderType;
import com.solmetro.launcher.directory.DirectoryCache;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class UrlUtils {

    private static Pattern emailPattern = null;
    private static String emailRegex = "[\\p{L}\\d._+-]+ @ [\\p{L}\\d.-]{2,} \\. [A-Za-z]{2,4}";

    private static Pattern portPattern = null;
    /**
     * A colon and a port from 1 to 65535 with no leading zero at the end of the string, e.g.
     * ":8080" or ":65535" but not ":65536" or ":080".
     */
    private static String portRegex = ":(?:6(?:[0-4]\\d{3}|(?:5(?:[0-4]\\d{2}|5(?:[0-2]\\d|3[0-5]))))|[1-5]\\d{4}|(?!0)\\d{2,4}|[1-9])$";

    public static Pattern getEmailPattern() {
        if (emailPattern == null)
            emailPattern = Pattern.compile(emailRegex, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
        return emailPattern;
    }

    public static boolean isValidEmail(String email) {
        return getEmailPattern().matcher(email).matches();
    }

    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String cleanUrl = url.trim().toLowerCase(Locale.US);
        return cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://");
    }

    public static String getLastPathSegment(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri parsedUri = Uri.parse(url);
        return parsedUri.getLastPathSegment();
    }

    public static String currentUserId() {
        Map<String, Object> appConfig = GDAndroid.getInstance().getApplicationConfig();
        return (String) appConfig.get("userId");
    }

    public static boolean hasServerProvider(String address) {
        Vector<GDServiceProvider> providers = GDAndroid.getInstance().getServiceProvidersFor(address, null, GDServiceProviderType.GDSERVICEPROVIDERSERVER);
        // True when GDAndroid lists at least one server-type provider for address.
        return !providers.isEmpty();
    }

    public static Bitmap extractThumbnail(byte[] binary, int dimensions) {
        if ((binary == null) || (binary.length <= 0)) {        //validate input
            return null;
        }
        Bitmap clippedThumbnail = null;
        try {
            Bitmap originalImage = BitmapFactory.decodeByteArray(binary, 0, binary.length);
            // extractThumbnail scales and center-crops to a dimensions-by-dimensions square.
            clippedThumbnail = ThumbnailUtils.extractThumbnail(originalImage, dimensions, dimensions);
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding or scaling is logged and gives null.
            Logger.logWithTag(DirectoryCache.class, "LAUNCHER_LIB", "OutOfMemoryError while decoding self photo");
        }
        return clippedThumbnail;
    }
}
