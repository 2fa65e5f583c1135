/*
 * Lists users found through address-book emails, Facebook friends or Twitter follows, with the
 * source chosen by the "purpose" extra. It lets the user follow every listed user not yet followed
 * in one request. setAutoLoad runs the lookup on a new thread, and results go to resultCallback.
 * followAll builds a comma-separated id list from the adapter and sends it through
 * followResultCallback. updateFollowAllVisibility shows the button only while an unfollowed user
 * is listed.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.streamzoo.model.UserDesc;

public class FindAndFollow extends UserListView {

	String purpose;
	Button followAllButton;
	
	private ApiCallback resultCallback = new UiThreadCallback(new UsersCallback(this));
	
	private ApiCallback followResultCallback = new UiThreadCallback(new FollowAllCallback(this));
	
	@Override
	public void onCreate(Bundle aSavedInstance) {
		setContentView(R.layout.findandfollow);
		
		super.onCreate(aSavedInstance);
		
		// Without extras, purpose stays null and the lookup thread makes no request.
		Bundle extras = restoreExtras(aSavedInstance);
		if (extras != null) {
			purpose = extras.getString(this.getPackageName() + "purpose");
		}
		
		stopHelper();
		releaseHelper();
		
		advancePage();
	}

	@Override
	public final void advancePage() {
		followAllButton = (Button) findViewById(R.id.followAll);
		if (followAllButton != null) {
			// The button starts hidden until updateFollowAllVisibility finds an unfollowed user.
			followAllButton.setVisibility(View.GONE);
			final FindAndFollow screen = this;
			followAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {					
					screen.followAll();
				}
			});
		}
		
		if (adapter == null) {
			adapter = new ItemAdapter<>(this, R.layout.userlistitem);
			setListAdapter(adapter);
		}
		
		super.advancePage();
	}
	
	@Override
	public final View bindEmptyView(View emptyView) {
		return emptyView;
	}
	
	@Override
	public final void setAutoLoad(boolean autoLoad) {
		stopHelper();

		final FindAndFollow screen = this;
		// The lookup runs off the UI thread, since it queries the contacts provider or calls the
		// server.
		new Thread(new Runnable() {
			FindAndFollow findAndFollow = screen;
			
			public void run() {
				if ("addressBook".equals(purpose)) {					
					FindAndFollow fa = findAndFollow;
					StringBuilder emails = new StringBuilder();

					String[] projection = new String[] {ContactsContract.CommonDataKinds.Email.DATA};
					// Reads the Email.DATA column of every contact email row. A null or empty
					// cursor leaves emails empty.
					Cursor cur = fa.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
					if (cur != null) {
						if (cur.getCount() > 0) {
							while (cur.moveToNext()) {
								// delimit the emails with a ','
								int idx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);					
								emails.append(cur.getString(idx) + ",");
							}
						}
						cur.close();
					}
					
					if (emails.length() > 0) {
						// Drops the trailing delimiter, so "a,b," becomes "a,b".
						emails.deleteCharAt(emails.length() - 1);
					}
					
					ServerApi.fetchUsersByEmail(emails.toString(), resultCallback);
				}
				else if ("facebook".equals(purpose)) {				
					// The Facebook and Twitter lookups are paged by the current page and the
					// configured find-follow page size.
					ServerApi.fetchFacebookFriends(getCurrentPage(), AppConfig.getFindFollowPageSize(), false, resultCallback);				
				}
				else if ("twitter".equals(purpose)) {		
					ServerApi.fetchTwitterFollows(getCurrentPage(), AppConfig.getFindFollowPageSize(), false, resultCallback);				
				}			
			}
		}).start();
		
		super.setAutoLoad(autoLoad);
	}
	
	public final void followAll() {
		stopHelper();

		final String  userIds;
		final StringBuilder userIdsListCsv = new StringBuilder();
		
		// Collects only UserDesc entries not yet followed, so unfollowed ids 5 and 7 give "5,7".
		// With none, an empty string is sent.
		for (int i=0; i < adapter.getCount(); i++) {
			Object obj = adapter.getItem(i);
			if (obj != null && obj instanceof UserDesc) {
				UserDesc userDesc = (UserDesc) obj;
				
				if (!userDesc.isFollowed()) {
					userIdsListCsv.append(userDesc.getUserId() + ",");
				}
			}
		}
		
		if (userIdsListCsv.length() > 0) {
			userIdsListCsv.deleteCharAt(userIdsListCsv.length() - 1);
		}
		userIds = userIdsListCsv.toString();
		
		ServerApi.followUsers(userIds, this.followResultCallback);
	}
	
	public final void updateFollowAllVisibility() {
		boolean unfollowedFound = false;
		
		// The loop stops at the first unfollowed user, since one is enough to show the button.
		for (int i=0; i < adapter.getCount(); i++) {
			Object obj = adapter.getItem(i);
			
			if (obj != null && obj instanceof UserDesc) {
				if (!((UserDesc) obj).isFollowed()) {
					unfollowedFound = true;
					break;
				}
			}
		}
		
		if (unfollowedFound) {
			followAllButton.setVisibility(View.VISIBLE);
		}
		else {
			followAllButton.setVisibility(View.GONE);
		}
	}
}
