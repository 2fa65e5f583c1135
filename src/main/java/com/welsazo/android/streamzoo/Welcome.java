package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;

/**
 * First-run screen that shows suggested people and trending streams, with shortcuts to invite or
 * find friends.
 */
public class Welcome extends VLSBaseActivity implements View.OnClickListener {
	
    String purpose;
	private String period = "week";
	private int largeBatchSize = 50;
	private int smallBatchSize = 10;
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
		View v = findViewById(R.id.inviteFriends);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.findFriends);
		if (v != null) {
			v.setOnClickListener(this);
		}
		// The friend source is chosen in order: Facebook friends if linked, then Twitter follows,
		// otherwise the leaderboard.
		if (AppState.isFacebookLinked()) {
			StreamzooApi.fetchFacebookFriends(getCurrentMode(), smallBatchSize, true, friendsCallback);			
		} else if (AppState.isTwitterLinked()) {
			StreamzooApi.fetchTwitterFollows(getCurrentMode(), smallBatchSize, true, friendsCallback);			
		} else {
			StreamzooApi.fetchLeaderboard(period, friendsCallback, refresh);
		}
		StreamzooApi.fetchTrendingStreams(period, getCurrentMode(), suggestionsCallback, refresh);
		// The done button may be absent in this layout, hence the null check.
		v = getHelper().showNextButton(R.string.done); 
		if (v != null) {
			v.setOnClickListener(new Welcome$1(this));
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
	
}
