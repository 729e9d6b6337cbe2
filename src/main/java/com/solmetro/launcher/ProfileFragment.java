/*
 * Shows the current user's name, photo and presence status in the launch pad. On each resume, when
 * a user id is known, it draws the cached presence and directory entry and then listens for
 * updates, and onPause removes both listeners. Updates arrive through onPresenceUpdate and
 * onLoaded and go through the same show methods, which do nothing when the fragment has no live
 * activity.
 */
package com.solmetro.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.directory.DirectoryCache;
import com.solmetro.launcher.directory.DirectoryListener;
import com.solmetro.launcher.directory.IconEntry;
import com.solmetro.launcher.presence.PresenceCache;
import com.solmetro.launcher.presence.PresenceInfo;
import com.solmetro.launcher.presence.PresenceListener;
import com.solmetro.launcher.util.CircularBitmapDrawable;
import com.solmetro.launcher.util.UrlUtils;

/**
 * Shows user's icon, name and presence
 */
public class ProfileFragment extends Fragment implements PresenceListener, DirectoryListener {

    /**
     * Inflated in onCreateView and used by the show methods to find their views.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.launchpad_profile_fragment, container, false);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // With an empty user id nothing is shown or registered, so the views keep their layout
        // defaults.
        String ownId = UrlUtils.currentUserId();
        if (!TextUtils.isEmpty(ownId)) {
            showPresence(PresenceCache.getInstance().getCurrentPresence());
            // The directory load is given this fragment as its listener, and whatever it returns
            // now is shown at once; a null result shows the fallbacks.
            showProfile(DirectoryCache.getInstance().load(ownId, this));
            PresenceCache.getInstance().addListener(ownId, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both listeners are removed on every pause, whether or not onResume registered them.
        PresenceCache.getInstance().removeListener(this);
        DirectoryCache.getInstance().removeListener(this);
    }

    @Override
    public void onPresenceUpdate(PresenceInfo presenceInfo) {
        showPresence(presenceInfo);
    }

    @Override
    public void onLoaded(IconEntry profileInfo) {
        showProfile(profileInfo);
    }

    /**
     * Built fresh on each call from the generic photo resource and drawn as a circle.
     */
    private static Drawable defaultPhotoDrawable(Context context) {
        return new CircularBitmapDrawable(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.generic_photo_cc));
    }

    private void showProfile(final IconEntry profileInfo) {
        Activity activity = getActivity();
        // Updates can arrive while the fragment is detached or its activity is finishing, and
        // those are dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        GDTextView userNameView = rootView.findViewById(R.id.profileName);
        ImageView profilePhotoView = rootView.findViewById(R.id.profilePhoto);

        // show user name
        String userName = (profileInfo == null || TextUtils.isEmpty(profileInfo.getLabel())) ?
                UrlUtils.currentUserId() : profileInfo.getLabel();
        userNameView.setText(userName);

        // show profile photo
        Drawable profilePhoto = (profileInfo == null || profileInfo.getIcon() == null) ?
                defaultPhotoDrawable(activity) : profileInfo.getIcon();
        profilePhotoView.setImageDrawable(profilePhoto);
    }

    private void showPresence(final PresenceInfo presenceInfo) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ImageView presenceIconView = rootView.findViewById(R.id.presenceIcon);

        // show presence
        if (presenceInfo != null) {
            presenceIconView.setImageResource(presenceInfo.getIconRes());
            presenceIconView.setVisibility(View.VISIBLE);
        } else {
            presenceIconView.setVisibility(View.GONE);
        }

        // show presence message as personal message
        GDTextView statusTextView = rootView.findViewById(R.id.personalMessage);

        // An empty or missing status message hides the text view instead of showing blank space.
        String statusMessage = (presenceInfo != null) ? presenceInfo.getStatusMessage() : "";
        if (TextUtils.isEmpty(statusMessage)) {
            statusTextView.setVisibility(View.GONE);
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(statusMessage);
        }
    }
}
