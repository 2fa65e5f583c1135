/*
 * Lists the followers or followed users of a user, or the followers of a stream, as chosen by the
 * purpose extra. onCreate reads purpose, user and stream, falls back to the current user, and
 * finishes when a user purpose has no user or the stream purpose has no stream; otherwise
 * advancePage sets the heading and avatar. setAutoLoad then fetches the current page from the
 * endpoint matching purpose, with results going to followersCallback.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

public class StreamFollowers extends UserListView {
    private UserDesc user = null;
    private StreamDesc stream = null;
    private String purpose;
    private ApiCallback followersCallback = new UiThreadCallback(new FollowersCallback(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.streamfollowers);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            purpose = extras.getString(this.getPackageName() + "purpose");
            user = extras.getParcelable(this.getPackageName() + "user");
            stream = extras.getParcelable(this.getPackageName() + "tag");
        }

        if (user == null) {
            user = AppState.getCurrentUser();
        }

        // A user purpose needs a user and the stream purpose needs a stream; any other purpose
        // goes on to load.
        if (("purposeShowUserFollowers".equals(purpose) || "purposeShowUserFollowing".equals(purpose))
                && user == null) {
            this.finish();
        }
        else if ("purposeShowStreamFollowers".equals(purpose) && stream == null) {
            this.finish();
        }
        else {
            advancePage();
        }
    }

    /**
     * Headings are formatted string resources taking the user name or the "#"-prefixed tag; an
     * unknown purpose shows just the user name. The avatar is hidden only for stream followers.
     */
    @Override
    public final void advancePage() {
        releaseHelper();
        final TextView heading = (TextView) findViewById(R.id.topText);
        if (heading != null) {
            if ("purposeShowUserFollowers".equals(purpose)) {
                heading.setText(getString(R.string.user_followers_heading, user.getUsername()));
            }
            else if ("purposeShowUserFollowing".equals(purpose)) {
                heading.setText(getString(R.string.user_following_heading, user.getUsername()));
            }
            else if ("purposeShowStreamFollowers".equals(purpose)) {
                heading.setText(getString(R.string.stream_followers_heading, "#" + stream.getTagName()));
            }
            else {
                heading.setText(user.getUsername());
            }
        }

        final ImageView userIcon = (ImageView) findViewById(R.id.userIcon);
        if (userIcon != null) {
            if ("purposeShowStreamFollowers".equals(purpose)) {
                userIcon.setVisibility(View.GONE);
            }
            else {
                userIcon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(this).load(user.getAvatarUrl(), this, userIcon, R.drawable.default_thumb_avatar);
            }
        }

        super.advancePage();
    }

    @Override
    public final void setAutoLoad(boolean autoLoad) {
        // With an unrecognised purpose no request is made, but the superclass still receives
        // autoLoad.
        if (isDataReady()) {
            stopHelper();
            if ("purposeShowUserFollowers".equals(purpose)) {
                ServerApi.fetchUserFollowers(user.getUserId(), getCurrentPage(), followersCallback, autoLoad);
            }
            else if ("purposeShowUserFollowing".equals(purpose)) {
                ServerApi.fetchUserFollowing(user.getUserId(), getCurrentPage(), followersCallback, autoLoad);
            }
            else if ("purposeShowStreamFollowers".equals(purpose)) {
                ServerApi.fetchStreamFollowers(stream.getTagId(), getCurrentPage(), followersCallback, autoLoad);
            }
        }
        super.setAutoLoad(autoLoad);
    }

}
