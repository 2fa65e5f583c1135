/*
 * Offers invitations by email or SMS through the helper, with an optional skip button. The purpose
 * extra read in onCreate decides in setAutoLoad whether skip is shown. onClick routes the tapped
 * view's id to finish or to the matching helper share call.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InviteFriends extends VLSBaseActivity implements View.OnClickListener{
	
	private String purpose;
	private int headerResId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.invitefriends);
		super.onCreate(savedInstanceState);
		Bundle cachedExtras = ensureExtras(savedInstanceState);
        if(cachedExtras != null) {
      	  purpose = cachedExtras.getString(getPackageName() + "purpose");
      	  headerResId = cachedExtras.getInt(getPackageName() + "headerResId");
        }
        
        NavigationHelper helper = getHelper();
        helper.disableLoadingFlag();
       
        dismissMenu();
	}
	
	@Override
    public void onResume()
    {
		super.onResume();
		setAutoLoad(showOptionsMenu);
    }

	@Override
	public final void setAutoLoad(boolean loading) 
	{
		TextView tmpView = (TextView) findViewById(R.id.inviteViaEmail);
		if(tmpView != null) {
			tmpView.setOnClickListener(this);
		}
		
		tmpView = (TextView) findViewById(R.id.inviteViaSMS);
		if(tmpView != null) {
			tmpView.setOnClickListener(this);
		}
		
		Button skipButton = (Button) findViewById(R.id.skip);
		if(skipButton != null) {
			// Skip is visible and clickable only for purpose "completeProfile"; otherwise it is
			// GONE.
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
		
		// Ids with no case are ignored.
		switch(id) {
			case R.id.skip:
				finish();
				break;
				
			case R.id.inviteViaEmail:
				getHelper().shareInviteByEmail();
				break;
				
			case R.id.inviteViaSMS:
				getHelper().shareInviteBySms();
				break;
					
		}
	}
}
