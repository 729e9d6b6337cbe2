/*
 * Keeps the user's profile, stored as JSON in its own key-value file, and turns it into an
 * IconEntry of display name and round avatar. The single instance loads the stored JSON on
 * creation. saveProfile writes new JSON and rebuilds the entry only when the write succeeds, and
 * clearProfile deletes both. The avatar is the decoded photo when one is present; otherwise it is
 * a gray square showing the user's initials.
 */
package com.solmetro.launcher.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.R;
import com.solmetro.launcher.directory.IconEntry;
import com.solmetro.launcher.storage.DeferredKeyValueStore;
import com.solmetro.launcher.storage.KeyValueStore;
import com.solmetro.launcher.util.CircularBitmapDrawable;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCache {

    /**
     * Holder idiom: the instance is created when getInstance first touches this class.
     */
    private final static class InstanceHolder {
        private static final ProfileCache instance = new ProfileCache();
    }

    private final KeyValueStore store;

    private IconEntry profile = null;

    public static ProfileCache getInstance() {
        return InstanceHolder.instance;
    }

    private ProfileCache() {
        store = DeferredKeyValueStore.open("profile.json");

        loadProfile(store.getJsonObject("profileInfo"));
    }

    public boolean saveProfile(JSONObject json) {
        if (store.putJsonObject("profileInfo", json)) {
            loadProfile(json);
            return true;
        }

        return false;
    }

    /**
     * Null until a profile has been loaded.
     */
    public IconEntry getProfile() {
        return profile;
    }

    /**
     * A null argument leaves the current entry untouched. On JSONException, fields read before the
     * failure are kept, so the name can be null and the avatar missing.
     */
    private synchronized void loadProfile(JSONObject profileInfo) {
        if (profileInfo == null) {
            return;
        }

        Context context = HostingApp.getInstance().getContext();
        int photoSize = context.getResources().getDimensionPixelSize(R.dimen.launchpad_profile_photo_height);

        String displayName = null;
        Bitmap avatar = null;

        try {
            displayName = profileInfo.has("DisplayName") ? profileInfo.getString("DisplayName") : "";

            String photoData = profileInfo.has("Photo") ? profileInfo.getString("Photo") : null;
            if (photoData != null) {
                avatar = UrlUtils.extractThumbnail(Base64.decode(photoData, Base64.DEFAULT), photoSize);
            } else {
                // Initials take the first character of each trimmed name, upper-cased: GivenName "
                // mia " and Surname "lee" give ML, and with only one name there is one letter.
                String firstName = profileInfo.has("GivenName") ? profileInfo.getString("GivenName").trim() : null;
                String lastName = profileInfo.has("Surname") ? profileInfo.getString("Surname").trim() : null;

                boolean hasFirstName = !TextUtils.isEmpty(firstName);
                boolean hasLastName = !TextUtils.isEmpty(lastName);

                if (hasFirstName || hasLastName) {
                    TextView textView = createInitialsView(context, photoSize);

                    StringBuilder builder = new StringBuilder();
                    if (hasFirstName) {
                        builder.append(firstName.charAt(0));
                    }
                    if (hasLastName) {
                        builder.append(lastName.charAt(0));
                    }
                    textView.setText(builder.toString().toUpperCase());

                    avatar = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
                    textView.draw(new Canvas(avatar));
                }
            }
        } catch (JSONException jsonException) {
            Logger.logException(this, "LAUNCHER_LIB", "handleServerResponse", jsonException);
        }

        CircularBitmapDrawable avatarWrapper = null;
        if (avatar != null) {
            avatarWrapper = new CircularBitmapDrawable(avatar);
            avatarWrapper.setCircular(true);
        }

        // Recycles the old entry's bitmap before replacing it, so callers must not keep using the
        // previous IconEntry's image.
        if (profile != null) {
            profile.recycleBitmap();
            profile = null;
        }
        profile = new IconEntry(avatarWrapper, displayName);
    }

    /**
     * Measures and lays the view out at exactly size by size so it can be drawn onto a bitmap
     * without being attached to a window.
     */
    private TextView createInitialsView(Context context, int size) {
        final TextView textView = new TextView(context);
        textView.measure(
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.GRAY);
        textView.layout(0, 0, size, size);
        return textView;
    }

    /**
     * Does nothing, not even the store write, when no entry is loaded.
     */
    public void clearProfile() {
        if (profile != null) {
            store.putNull("profileInfo");
            profile.recycleBitmap();
            profile = null;
        }
    }
}
