/*
 * Opens the content behind an incoming link. onCreate takes the URI from restored extras or the
 * intent data and turns it into linkType and targetId, finishing with an error when either stays
 * blank. onResume posts openTarget unless a login was already started. openTarget sends a
 * signed-out user to login, and onActivityResult retries it on RESULT_OK. Item links fetch the
 * item first and then open the gallery. User and stream links launch their screens directly. Both
 * kinds of invite accept the invite and then show the group.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.api.Dialogs;

import org.json.JSONObject;

public class ReceiveUrl extends VLSBaseActivity {

	private String targetId = null;
	private String pendingTarget = null;
	private String linkType = null;
	private boolean handled = false;
	private boolean loginShown = false;

	/**
	 * Used to extract entity IDs from URLs
	 */
	private String getId(String url, String key) {

		String ret_val = null;

		if (url != null && key != null && url.length() > 0 && key.length() > 0) {
			if (url.contains(key)) {
				// split takes a regex, but every key passed here is plain text. For
				// "/u/abc/photos" with key "/u/", start is ["", "abc/photos"] and the result is
				// "abc".
				String[] start = url.split(key);
				// When the key ends the URL there is no second part, so the id becomes "" and the
				// blank check in onCreate rejects it.
				String id = start.length > 1 ? start[1] : "";
				String[] parts = id.split("/");
				ret_val = parts[0];
			}
		}

		return ret_val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.genericloading);

		Bundle states = this.ensureExtras(savedInstanceState);
		// A link opened from outside often comes with no extras, only the intent's data. With
		// neither, nothing is parsed, and the empty-id check below finishes the activity.
		if (states != null || this.getIntent().getData() != null) {
			// A URI saved in the extras wins over the intent's data.
			Uri restored = states == null ? null : (Uri) states.get(this.getPackageName() + "targetUri");
			Uri uri = restored == null ? this.getIntent().getData() : restored;
			if (uri == null) {
				this.finishWithError();
				return;
			} else {


				// A "request_ids" query parameter takes precedence over the path and marks the
				// external group-invite type.
				String invite_id = uri.getQueryParameter("request_ids");
				if (invite_id != null) {
					this.targetId = invite_id;
					this.linkType = "fb_group_invite";
				} else {

					String path = uri.getPath();
					// Collapses repeated slashes and long segment names to short ones. For
					// example, "//user//abc" becomes "/u/abc".
					String link = path.replaceAll("[/]+", "/").replaceAll("/user/", "/u/").replaceAll("/item/", "/i/").replaceAll("/stream/", "/s/");

					if (StringUtil.isNotBlank(link)) {

						// The checks run in a fixed order, so a path holding both "/u/" and "/i/"
						// is treated as a user link.
						if (link.contains("/u/")) {
							this.linkType = "user";
							this.targetId = getId(link, "/u/");
						} else if (link.contains("/i/")) {
							this.linkType = "item";
							this.targetId = getId(link, "/i/");
						} else if (link.contains("/s/")) {
							this.linkType = "stream";
							this.targetId = getId(link, "/s/");
						} else if (link.contains("/gi/")) {
							this.linkType = "grpinvite";
							this.targetId = getId(link, "/gi/");
						}

					}
				}
			}
		}

		if (StringUtil.isBlank(this.targetId) || StringUtil.isBlank(this.linkType)) {
			this.finishWithError();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		View content = findViewById(R.id.activityRoot);
		// Once the login screen has been started, resuming does not reopen the target.
		// onActivityResult drives the retry instead.
		if (content != null && !this.loginShown) {
			// Posted with a 10 ms delay on the root view, not run inline from onResume.
			content.postDelayed(new Runnable() {
				@Override
				public void run() {
					openTarget();
				}
			}, 10);
		}
	}

	private void finishWithError() {

		getDelegate().showContentUnavailable();
		this.finish();
	}

	/**
	 * Called to open the target view.  The user is asked to sign in first
	 * when not logged in.
	 */
	public void openTarget() {

		// Login runs first for every link type, so no fetch or launch happens while signed out.
		if (!AppState.isLoggedIn()) {
			this.loginShown = true;
			getDelegate().startLoginForResult(0);
		} else {
			if ("item".equals(this.linkType)) {

				final ApiRequest callback = new ApiRequest(new ApiCallback() {

                    public void onCancelled() {
                        ReceiveUrl.this.finishWithError();
                    }

					@Override
					public void onResponse(final JSONObject object, final boolean fromCache, final boolean cacheIsStale) {
						final ItemDesc item = ItemDesc.fromJson(object);


						if (item != null) {
                            // handled makes sure the gallery is launched and the activity finished
                            // at most once, even if onResponse runs more than once.
                            if (!ReceiveUrl.this.handled) {
                                ReceiveUrl.this.handled = true;
                                Intent i = new Intent(ReceiveUrl.this, StreamDetailGallery.class);
                                // The static pendingItems list is emptied so that the gallery
                                // receives only this item, with hasMore set to false.
                                StreamDetailGallery.pendingItems.clear();
                                StreamDetailGallery.pendingItems.add(item);
                                i.putExtra(getPackageName() + "hasMore", false);
                                getDelegate().launch(i);
                                ReceiveUrl.this.finish();
                            }
						} else {
							/* Notify user that the item does not exist or cannot be viewed by the current user for some reason. */
							ReceiveUrl.this.finishWithError();
						}

					}

                    @Override
                    public void onError(final String s, final Throwable error, final int statusCode, final String title) {
                        ReceiveUrl.this.finishWithError();
                    }
				});

				GroupApi.fetchItemInfo(this.targetId, callback, true);

			} else if ("user".equals(this.linkType)) {
				Intent user_profile = new Intent(this, UserProfile.class);
				user_profile.putExtra(getPackageName() + "userId", this.targetId);
				getDelegate().launch(user_profile);
				this.finish();

			} else if ("stream".equals(this.linkType)) {
				Intent stream_view = new Intent(this, StreamDetailTile.class);
				stream_view.putExtra(getPackageName() + "tagId", this.targetId);
				getDelegate().launch(stream_view);
				this.finish();
			} else if ("grpinvite".equals(this.linkType) || "fb_group_invite".equals(this.linkType)) {

				ApiRequest request = new ApiRequest(new ApiCallback() {

					@Override
					public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {

						getDelegate().hideProgress();

						GroupDesc group = GroupDesc.fromJson(json);
						if (group != null) {
							String message = getString(R.string.group_invitation_accepted, group.getName());
							Dialogs.showMessage(ReceiveUrl.this.context, message);

							getDelegate().showGroup(group);
							ReceiveUrl.this.finish();
						} else {
							ReceiveUrl.this.finishWithError();
						}
					}
				});

				// Invites from the path go through the delegate. Those from "request_ids" use
				// GroupApi's external invite call with "FB".
				if ("grpinvite".equals(this.linkType)) {
					getDelegate().acceptGroupInvite(this.targetId, request);
				} else {
					GroupApi.acceptExternalGroupInvite("FB", this.targetId, request);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK, including a cancelled login, ends the activity without
		// opening the target.
		if (resultCode == Activity.RESULT_OK) {
			openTarget();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			this.finish();
		}
	}
}
