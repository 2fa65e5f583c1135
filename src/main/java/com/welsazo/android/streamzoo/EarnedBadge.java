/*
 * Shows one badge passed in the "badge" parcel extra: its image, its name and its description with
 * highlighted spans. The screen differs by whether the badge was earned. An earned badge shows the
 * earn date and a share button that opens ShareItem. An unearned one shows a lock icon instead.
 * The views are filled on each resume, and the badge image is cleared on stop.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.streamzoo.model.BadgeDesc;

public class EarnedBadge extends VLSBaseActivity {
	
	private BadgeDesc badge;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.earnedbadge);
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.badge = (BadgeDesc) extras.getParcelable("badge");
		}
		
		// The screen can't work without a badge, so it closes before any view setup.
		if (this.badge == null) {
			finish();
			return;
		}
		
		getHelper().setupBackButton();
		getHelper().bindHeaderButtons();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Views are filled in onResume, not onCreate, because onStop clears the badge image and it
		// must be loaded again.
		ImageView badgeImage = (ImageView)this.findViewById(R.id.badgeIcon);
    	if (badgeImage != null) {
    		ImageLoader.getInstance(this).load(this.badge.getLargeThumbUrl(), this, badgeImage, 0);
    	}

		TextView badgeName = (TextView)findViewById(R.id.badgeName);
		if (badgeName != null) {
			badgeName.setText(this.badge.getName());
		}
		
		TextView badgeDesc = (TextView)findViewById(R.id.badgeDesc);
		if (badgeDesc != null) {
			String badgeDescO = badge.getDescription();
			// Only bare span tags in lower or upper case are matched. Each one becomes a colored
			// font tag that Html.fromHtml can render, while a span with attributes is left
			// unchanged.
			badgeDescO = badgeDescO.replaceAll("<span>|<SPAN>", "<font color=\"#ff6600\">");
			badgeDescO = badgeDescO.replaceAll("</span>|</SPAN>", "</font>");				
			
			badgeDesc.setText(Html.fromHtml(badgeDescO));
		}
		
		ImageView badgeLockedIcon = (ImageView)findViewById(R.id.badgeLockedIcon);
		TextView badgeEarnedTextView = (TextView)findViewById(R.id.howEarned);

		// A non-null earn date marks the badge as earned; that decides between the date text plus
		// share button and the lock icon.
		if (this.badge.getDateEarned() != null) {
			if (badgeEarnedTextView != null) {
				String html = this.getString(R.string.earned_badge_how, 
						DateUtil.formatDate(this.badge.getDateEarned().getTime(), "MMM d, yyyy"));
				badgeEarnedTextView.setText(html);
			}

			if (badgeLockedIcon != null) {
				badgeLockedIcon.setVisibility(View.GONE);
			}

    		View button = getHelper().showNextButton(R.string.share);
    		if (button != null)
    			button.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	Intent getPics = new Intent(EarnedBadge.this, ShareItem.class);
	                	getPics.putExtra("currBadge", badge);
	                	// The purpose extra is keyed with the package name as a prefix, which
	                	// tells ShareItem that a badge is being shared.
	                	getPics.putExtra(EarnedBadge.this.getPackageName() + "purpose", "purposeShareBadge");

						EarnedBadge.this.startActivity(getPics);
	                	
	                }
	            });
		} else {
			if (badgeEarnedTextView != null) {
				badgeEarnedTextView.setVisibility(View.GONE);
			}

			if (badgeLockedIcon != null) {
				badgeLockedIcon.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Drops the loaded bitmap while the screen is not visible; onResume loads it again.
		ImageView badgeImage = (ImageView)this.findViewById(R.id.badgeIcon);
    	if (badgeImage != null) {
    		badgeImage.setImageBitmap(null);
    	}
	}
}
