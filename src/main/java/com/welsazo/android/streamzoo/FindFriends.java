/*
 * Presents the ways to find people to follow and routes each choice. Taps, successful results with
 * request code 6 and onProgress callbacks all feed an id into dispatchOption. dispatchOption opens
 * FindAndFollow with a purpose extra, opens user search, starts an account link through the
 * helper, or finishes. The purpose extra read in onCreate decides in setAutoLoad whether the skip
 * button appears.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FindFriends extends VLSBaseActivity implements View.OnClickListener{
	
	private String purpose;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the views exist before the base setup and
		// the later findViewById calls run.
		this.setContentView(R.layout.findfriends);
		super.onCreate(savedInstanceState);
		
		  Bundle cachedExtras = ensureExtras(savedInstanceState);
          if(cachedExtras != null) {
        	  purpose = cachedExtras.getString(getPackageName() + "purpose");

          }
          NavigationHelper helper = getHelper();
          helper.disableLoadingFlag();

          dismissMenu();
	}
	
	@Override
    public void onResume()
    {
		super.onResume();
		// Listeners are attached again on every resume, and the inherited showOptionsMenu flag is
		// passed on to the base setAutoLoad.
		setAutoLoad(showOptionsMenu);
    }

	@Override
	public final void setAutoLoad(boolean loading) 
	{
		TextView tmpView = (TextView) findViewById(R.id.fromAddressbook);
		if(tmpView != null) {
			tmpView.setOnClickListener(this);
		}

		tmpView = (TextView) findViewById(R.id.fromFacebook);
		if(tmpView != null) {
			tmpView.setOnClickListener(this);
		}

		tmpView = (TextView) findViewById(R.id.fromTwitter);
		if(tmpView != null) {
			tmpView.setOnClickListener(this);
		}

		tmpView = (TextView) findViewById(R.id.fromSearch);
		if(tmpView != null) {
			tmpView.setOnClickListener(this);
		}
		
		Button skipButton = (Button) findViewById(R.id.skip);
		if(skipButton != null) {
			// The skip button appears only when the screen was opened with purpose
			// "completeProfile". For any other purpose, including none, it is removed from the
			// layout with GONE.
			if("completeProfile".equals(purpose)) {
				skipButton.setVisibility(View.VISIBLE);
				skipButton.setOnClickListener(this);
			} else {
				skipButton.setVisibility(View.GONE);
			}
		}
		
		super.setAutoLoad(loading);
	}


	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		dispatchOption(id);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == 6) {
			if(resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				// Without extras the code stays 0, which matches no resource id, so dispatchOption
				// does nothing.
				int actionCode = 0;
				if(extras != null) {
					actionCode = extras.getInt(getPackageName() + "actionCode");
				}
				dispatchOption(actionCode);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}		
	}


	/**
	 * A finished Twitter link (request 7, through the helper) replays the option that asked for it.
	 */
	@Override
	public void onProgress(int actionCode)
	{
		dispatchOption(actionCode);
	}

	/**
	 * Twitter and Facebook first check the link state. If unlinked, the helper is asked to link
	 * and is handed the same id. If linked, FindAndFollow opens with purpose "twitter" or
	 * "facebook". The address book needs no link and always opens FindAndFollow with
	 * "addressBook".
	 */
	private void dispatchOption(int id)
	{
		Intent intent;
		switch (id) {
		case R.id.skip:
			{
				finish();
			}
			break;
		case R.id.fromTwitter:
			if(!AppState.isTwitterLinked()) {
				getHelper().linkTwitter(id);
			} else {
				intent = new Intent();
				intent.putExtra(getPackageName() + "purpose", "twitter");
				intent.setClass(this, FindAndFollow.class);
				startActivity(intent);
			}
			break;
		case R.id.fromFacebook:
			if(!AppState.isFacebookLinked()) {
				getHelper().linkFacebook(id);
			} else {
				intent = new Intent();
				intent.putExtra(getPackageName() + "purpose", "facebook");
				intent.setClass(this, FindAndFollow.class);
				startActivity(intent);
			}
			break;
		case R.id.fromSearch:
			{
				NavigationHelper helper = getHelper();
				helper.openSearch("userSearch");
			}
			break;
		case R.id.fromAddressbook:
			intent = new Intent();
			intent.putExtra(getPackageName() + "purpose", "addressBook");
			intent.setClass(this, FindAndFollow.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	
}
