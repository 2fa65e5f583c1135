/*
 * Builds a welcome screen with invite and find-friends buttons, a row of people avatars, a
 * trending-streams request and a Done button. onCreate asks for the people row from Facebook
 * friends, else Twitter follows, else the leaderboard, all answered through friendsCallback.
 * Trending streams for the same period go to suggestionsCallback. WelcomeUsersCallback rebuilds
 * the row from its answer with up to ten avatars, each opening that user's profile, and Done
 * either opens home or only closes, depending on purpose.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends VLSBaseActivity implements View.OnClickListener {
	
    /**
     * Read from the extras. The value "fromSettings" makes Done close the screen without opening
     * home.
     */
    String purpose;
	/**
	 * The period passed to both the leaderboard and the trending-streams requests.
	 */
	private String period = "week";
	private int largeBatchSize = 50;
	/**
	 * The batch size used for the Facebook and Twitter friend lookups.
	 */
	private int smallBatchSize = 10;
    /**
     * Both callbacks are built at construction, before onCreate sets the layout, and keep a
     * reference to this activity; views are looked up only when an answer arrives.
     */
    private ApiCallback friendsCallback = new UiThreadCallback(new WelcomeUsersCallback(this));
    private ApiCallback suggestionsCallback = new UiThreadCallback(new TrendingTagsCallback(this));
    	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.welcome);
		super.onCreate(savedInstanceState);
		Bundle extras = this.ensureExtras(savedInstanceState);
		if (extras != null) {
			purpose = extras.getString(getPackageName() + "purpose");
		}
		dismissMenu();
		// Each button is wired only if the layout contains it.
		View v = findViewById(R.id.inviteFriends);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.findFriends);
		if (v != null) {
			v.setOnClickListener(this);
		}
		// Facebook takes priority over Twitter when both are linked. With neither linked, the
		// leaderboard fills the row.
		if (AppState.isFacebookLinked()) {
			ServerApi.fetchFacebookFriends(getCurrentMode(), smallBatchSize, true, friendsCallback);			
		} else if (AppState.isTwitterLinked()) {
			ServerApi.fetchTwitterFollows(getCurrentMode(), smallBatchSize, true, friendsCallback);			
		} else {
			ServerApi.fetchLeaderboard(period, friendsCallback, showOptionsMenu);
		}
		ServerApi.fetchTrendingStreams(period, getCurrentMode(), suggestionsCallback, showOptionsMenu);
		// showNextButton can return null, in which case no Done handler is attached.
		v = getHelper().showNextButton(R.string.done); 
		if (v != null) {
			v.setOnClickListener(new DoneClickListener(this));
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.inviteFriends:
			getHelper().openInviteWithPurpose((String) null);
			break;
		case R.id.findFriends:
			getHelper().openFindFriends();
			break;
		default:
			break;
		}
	}

    /**
     * Opens home first unless purpose is "fromSettings", then always finishes this activity; a
     * null purpose also opens home.
     */
    static final class DoneClickListener implements View.OnClickListener {
    		private Welcome welcome;
    		DoneClickListener(Welcome w) {
    			this.welcome = w;
    		}
    		@Override
    		public final void onClick(View v) {
    			if (!"fromSettings".equals(welcome.purpose)) {
    				welcome.getHelper().openHome();
    			}
    			welcome.finish();
    		}
        }

    /**
     * putExtra with a StreamDesc compiles only if it is Serializable or Parcelable. Note that the
     * "currStream" key is not package-prefixed, unlike "userId".
     */
    static final class StreamClickListener implements View.OnClickListener {
    		private StreamDesc s;
    		private Welcome w;
    		StreamClickListener(Welcome w, StreamDesc s) {
    			this.s = s;
    			this.w = w;
    		}
    		@Override
    		public final void onClick(View v) {
    			Intent i = new Intent();
    			i.setClass(w, StreamDetailGrid.class);
    			i.putExtra("currStream", s);
    			w.startActivity(i);
    		}
        }

    /**
     * Opens the profile of the given user, passing its id under the package-prefixed "userId"
     * extra.
     */
    static final class UserClickListener implements View.OnClickListener {
    		private UserDesc u;
    		private Welcome w;
    		UserClickListener(Welcome w, UserDesc u) {
    			this.u = u;
    			this.w = w;
    		}
    		@Override
    		public final void onClick(View v) {
    			Intent i = new Intent();
    			i.setClass(w, UserProfile.class);
    			i.putExtra(w.getPackageName() + "userId", u.getUserId());
    			w.startActivity(i);
    		}
        }

    /**
     * Fills the people row with up to ten avatars from the friends or leaderboard answer.
     */
    static final class WelcomeUsersCallback extends JsonCallback {
    
            private Welcome welcomeActivity;
    
            WelcomeUsersCallback (Welcome activity) {
                welcomeActivity = activity;
            }
    
            @Override
            public final void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
                final Welcome act = welcomeActivity;
    
                // The row is cleared first, so a null or empty answer leaves it empty instead of
                // keeping old avatars. A missing row view skips everything.
                LinearLayout row = (LinearLayout) welcomeActivity.findViewById(R.id.leaderBoardRow);
                if (row != null) {
                    row.removeAllViews();
    
                    if (data == null || data.length() == 0) {
                        return;
                    }
    
                    JSONArray jsonUsers = null;
                    try {
                        // Leaderboard and preview modes read "users", and every other mode reads
                        // "leaders". A missing key or bad JSON leaves jsonUsers null, so the row
                        // stays empty.
                        if (AppState.isLeaderboardMode() || AppState.isPreviewMode() ) {
                            jsonUsers = new JSONArray(data.optString("users"));
                        } else {
                            jsonUsers = new JSONArray(data.optString("leaders"));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    if (jsonUsers != null && jsonUsers.length() != 0) {
                        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        try {
                            int numUsers = jsonUsers.length();
    
                            // At most ten cells are added because the loop breaks at index 10; for
                            // example, 25 users give avatars for indexes 0 to 9. Entries for which
                            // fromJson returns null add no cell but still count toward the ten.
                            for (int i = 0; i < numUsers; i++) {
                                if (i >= 10) {
                                    break;
                                }
    
                                // If an entry is not an object, getJSONObject throws and the outer
                                // catch ends the loop, keeping the cells already added.
                                JSONObject jsonStreamDesc = jsonUsers.getJSONObject(i);
    
                                UserDesc userDesc = UserDesc.fromJson(jsonStreamDesc);
    
                                if (userDesc != null) {
                                    // Inflated without a parent, so the root's layout attributes
                                    // from XML are not applied, and addView gives the cell the
                                    // row's default layout params.
                                    View cellView = inflater.inflate(R.layout.userphotocell, null);
                                    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    ImageView icon = (ImageView) cellView.findViewById(R.id.icon);
                                    ImageLoader.getInstance(act).load(userDesc.getUserPhotoUrl(), act, icon, R.drawable.default_thumb_avatar);
                                    // Only the icon is clickable, not the whole cell.
                                    icon.setOnClickListener(new Welcome.UserClickListener(act, userDesc));
    
                                    row.addView(cellView);
                                }
                            }
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                }
    
            }
        }
}
