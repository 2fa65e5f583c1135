/*
 * Fills a group header from a GroupDesc. It reuses the view it is given or inflates the header
 * layout, then sets whichever image and text fields that layout contains, and returns the view so
 * callers can keep reusing it.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.CountFormatter;
import com.welsazo.android.streamzoo.model.GroupDesc;

/**
 * Builds the group header shown above a group's feed: cover, group photo, name, description and
 * member count.
 */
public class GroupViewBuilder {
    /**
     * This activity is used for inflating and for string lookups. The host passed to bindGroupView
     * goes to the image loader instead, so the two may differ.
     */
    private final Activity activity;

    public GroupViewBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Binds the group into view, inflating the header first when view is null, and returns it.
     */
    public View bindGroupView(View view, Activity host, ImageLoader imageLoader, GroupDesc group) {
        // Inflating with a null parent means the header's root layout params are ignored until it
        // is added to a container.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.groupprofileheader, null);
        }
        // A null group returns the view untouched, for example a blank header shown before the
        // group has loaded.
        if (group != null) {
            ImageView cover = (ImageView) view.findViewById(R.id.coverImage);
            // Each view is null-checked, so a layout that lacks one of these ids still binds the
            // others.
            if (cover != null) {
                imageLoader.load(group.getCoverPhotoUrl(), host, cover, R.drawable.default_thumb_content);
            }
            ImageView photo = (ImageView) view.findViewById(R.id.profileImage);
            if (photo != null) {
                imageLoader.load(group.getProfilePhotoUrl(), host, photo, R.drawable.default_thumb_avatar);
            }
            TextView name = (TextView) view.findViewById(R.id.groupName);
            if (name != null) {
                name.setText(group.getName());
            }
            TextView description = (TextView) view.findViewById(R.id.groupDescription);
            if (description != null) {
                description.setText(group.getDescription());
            }
            TextView members = (TextView) view.findViewById(R.id.numMembers);
            if (members != null) {
                // The label and the count are joined with a single space, and CountFormatter
                // formats the member number.
                members.setText(activity.getString(R.string.members) + " " + CountFormatter.format(group.getNumMembers()));
            }
        }
        return view;
    }
}
