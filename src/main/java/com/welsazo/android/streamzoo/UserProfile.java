/*
 * Shows one user's profile: a header of counts above six tabs, each a child activity listing that
 * user's uploads, badges, contributed streams, followers, followed users or followed streams.
 * onCreate picks the user from the intent extras, builds every tab with that id and opens the tab
 * whose tag matches the requested purpose. Tapping a count box switches tabs through selectTab.
 * onResume and setAutoLoad refetch the user, and showUserStats writes the counts. The streams tab
 * calls animateMetaView to collapse or expand the header while its list scrolls, and the options
 * button opens a dialog whose entries ActionDialogListener handles by position.
 */
package com.welsazo.android.streamzoo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

/**
 * This class shows profile of a user
 * 
 */
public class UserProfile extends VLSBaseTabActivity implements View.OnClickListener {

	/**
	 * Starts as the signed-in user's id; onCreate overwrites it whenever the intent carries
	 * extras, so an absent id there falls to the username extra or to null.
	 */
	String userId = AppState.getUserId();
	
	/**
	 * Tag of the tab opened first; it must equal one of the six tag strings used in onCreate and
	 * selectTab, otherwise no tab matches.
	 */
	private String purpose;

	
	/**
	 * Count box currently highlighted; selectTab clears it before marking the new one.
	 */
	private View selectedBox;

	/**
	 * User acted on by the options dialog; for the signed-in user onResume fills it from AppState.
	 */
	UserDesc userDesc;
	
	ScrollView metaView;
	
	/**
	 * Full header height, measured on the first animateMetaView call, with -1 meaning not yet
	 * measured; the width is captured at the same time and reused for every frame.
	 */
	int metaViewBaseHeight = -1;
	int metaViewWidth = -1;
	
	/**
	 * Written by the animation thread and read by the posted runnable, which applies whatever
	 * value it finds when it runs.
	 */
	int metaViewHeight; //during animation
	
	private int currentTabIndex = 0;

	
	/**
	 * True for a whole animation plus a hold afterwards; animateMetaView ignores requests while it
	 * is set.
	 */
	boolean animating = false;

	private ApiCallback userDataCallback = new UiThreadCallback(new ProfileCallback(this));
	
	/**
	 * directionUp (-1) grows the header back to full height; directionDown (1) shrinks it to zero.
	 */
	public static int directionUp = -1;
	public static int directionDown = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.userprofile);
		super.onCreate(savedInstanceState);

		{
			// The userId extra wins and the username extra is the fallback; every key is prefixed
			// with the package name.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				purpose = extras.getString(getPackageName() +  "purpose");
		
				userId = extras.getString(getPackageName() +  "userId"); //this takes priority over username

				if(StringUtil.isBlank(userId)) {
					userId = extras.getString(getPackageName() + "username"); //use username if no id was provided
				}
			}
	
		}
		
		// An absent or blank purpose opens the uploads tab.
		if(StringUtil.isBlank(purpose)) { //set default
			purpose = "purposeUserItems";
		}
		
		// The own profile gets the camera button and an @username title straight from AppState;
		// other users get the options button, and only while someone is logged in.
		if(AppState.isCurrentUser(userId)) {
			this.getHelper().setHeaderTitle("@" + AppState.getCurrentUser().getUsername());
			getHelper().showCameraButton();
		} else {
			getHelper().hideCameraButton();
			if (AppState.isLoggedIn()) {
				View v = getHelper().showOptionsButton();
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							// The options act on the fetched user, so a tap before the fetch answers does nothing.
							if (userDesc != null) showUserOptions();
						}
					});
				}
			}
		}
		
		// Six tabs in fixed order; their tags are the values that purpose and selectTab switch on.
		final TabHost tabHost = getTabHost();

		// Uploads tab
		Intent intent1 = new Intent().setClass(this, UserItems.class);
		intent1.putExtra(getPackageName()+"userId", userId);
		tabHost.addTab(tabHost.newTabSpec("purposeUserItems")
				.setIndicator("purposeUserItems")
				.setContent(intent1));

		// badges tab
		Intent intent2 = new Intent().setClass(this, UserBadges.class);
		intent2.putExtra(getPackageName()+"userId", userId);
		tabHost.addTab(tabHost.newTabSpec("purposeUserBadges")
				.setIndicator("purposeUserBadges")
				.setContent(intent2));
		
		// Contributed streams tab
		Intent intent3 = new Intent().setClass(this, UserStreams.class);
		intent3.putExtra(getPackageName()+"userId", userId);
		// UserStreams and UserFollows each serve two tabs, told apart by this purpose extra.
		intent3.putExtra(getPackageName()+"purpose", "purposeShowContribution");
		tabHost.addTab(tabHost.newTabSpec("purposeStreamContribution")
				.setIndicator("purposeStreamContribution")
				.setContent(intent3));
		
		// Followers tab
		Intent intent4 = new Intent().setClass(this, UserFollows.class);
		intent4.putExtra(getPackageName()+"userId", userId);
		intent4.putExtra(getPackageName()+"purpose", "purposeShowUserFollowers");
		tabHost.addTab(tabHost.newTabSpec("purposeUserFollowers")
				.setIndicator("purposeUserFollowers")
				.setContent(intent4));
		
		// Following tab
		Intent intent5 = new Intent().setClass(this, UserFollows.class);
		intent5.putExtra(getPackageName()+"userId", userId);
		intent5.putExtra(getPackageName()+"purpose", "purposeShowUserFollowing");
		tabHost.addTab(tabHost.newTabSpec("purposeUserFollowing")
				.setIndicator("purposeUserFollowing")
				.setContent(intent5));
		
		// Followed streams tab
		Intent intent6 = new Intent().setClass(this, UserStreams.class);
		intent6.putExtra(getPackageName()+"userId", userId);
		intent6.putExtra(getPackageName()+"purpose", "purposeShowFollowing");
		tabHost.addTab(tabHost.newTabSpec("purposeStreamFollowing")
				.setIndicator("purposeStreamFollowing")
				.setContent(intent6));
		
		tabHost.setCurrentTabByTag(purpose);
		
		View temp;
		
		// The uploads box starts highlighted and is recorded as selectedBox for selectTab to clear
		// later; the other boxes only get this activity as their click listener.
		temp = findViewById(R.id.numUploadsBox);
		if(null != temp) {
			temp.setOnClickListener(this);
			temp.setSelected(true);
			selectedBox = temp;
		}
		
		temp = findViewById(R.id.numStreamsBox);
		if(null != temp) {
			temp.setOnClickListener(this);
		}

		temp = findViewById(R.id.numFollowersBox);
		if(null != temp) {
			temp.setOnClickListener(this);
		}		

		temp = findViewById(R.id.numFollowingBox);
		if(null != temp) {
			temp.setOnClickListener(this);
		}		

		temp = findViewById(R.id.numStreamsFollowedBox);
		if(null != temp) {
			temp.setOnClickListener(this);
		}		

		temp = findViewById(R.id.numBadgesBox);
		if(null != temp) {
			temp.setOnClickListener(this);
		}

		// Header view that animateMetaView resizes; a layout without it turns the animation off.
		metaView = (ScrollView) this.findViewById(R.id.userMetaView);
		if(null != metaView) {
			metaView.setFadingEdgeLength(1);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Steps the header height in tenths of its measured height on a background thread, posting
	 * each step to the UI thread as new layout params.
	 */
	public final void animateMetaView(final int direction) {
		if(null != metaView && !animating) {
			// The first call fixes the base size; later calls reuse it even after the view has
			// shrunk.
			if(-1 == metaViewBaseHeight) {
				metaViewBaseHeight = metaView.getHeight();
				metaViewWidth = metaView.getWidth();
			}
			// Nothing to do when already collapsed and asked to collapse, or already at full
			// height and asked to expand.
			if((direction == directionDown && metaView.getHeight() == 0) || (direction == directionUp && metaView.getHeight() == metaViewBaseHeight))
				return;
			final Runnable runOnUiThread = new Runnable(){
				public final void run() {
					metaView.setLayoutParams(new LinearLayout.LayoutParams(metaViewWidth, metaViewHeight));
				}
			};
			Thread animationThread = new Thread(new Runnable() {
				
				public final void run() {
					animating = true;
					int c = 0;
					int step = 0;
					do {
						step++;
						// c is step tenths of the base: with a base of 200, steps 1 to 10 give 20,
						// 40 … 200, so the loop ends after ten frames. Down then sets 180, 160 … 0
						// and up sets 20, 40 … 200. A base of 0 gives c = 0 and a single pass.
						c = (int) ((metaViewBaseHeight * step * 1.f * 10) / 100.f)   ;
						
						if(direction == directionDown) {
							metaViewHeight = metaViewBaseHeight - c;
						} else {
							metaViewHeight = c;
						}
						// Clamps the frame height to the range 0..metaViewBaseHeight.
						metaViewHeight = metaViewHeight<0?0:(metaViewHeight>metaViewBaseHeight?metaViewBaseHeight:metaViewHeight);
						
						runOnUiThread(runOnUiThread);
						
						try {
							// About 30 ms between frames, so a full run takes roughly a third of a
							// second.
							Thread.sleep(30);
						} catch (Exception e) {
						}
					} while(c<metaViewBaseHeight);
					
					
					//keep the animation flag set a while before another run may start
					{
						if(direction == directionDown) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						} else {
							try {
								Thread.sleep(1500);
							} catch (Exception e) {
							}
						}
					}
					animating = false;
				}
			});
			animationThread.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the own profile is filled at once from cached AppState; every profile is then
		// refetched through setAutoLoad.
		if(AppState.isCurrentUser(userId)) {
			userDesc = AppState.getCurrentUser();
			showUserStats(AppState.getCurrentUser());
		}
		setAutoLoad(optionsEnabled);
	}
	
	public final void updateActionBarTitle() {
		if(null != userDesc)
			this.getHelper().setHeaderTitle("@" + userDesc.getUsername());
	}

	/**
	 * A null user leaves the screen unchanged. Each count view is optional; uploads shows photos
	 * plus videos, so 3 photos and 2 videos show "5".
	 */
	public final void showUserStats(UserDesc user) {
        
		if(null != user) {
			updateActionBarTitle();

			HeaderButtons.bindHeaderButtons(this);

			HeaderButtons.bindUserHeader(this, ImageLoader.getInstance(this), user);

			TextView temp = null;

            temp = (TextView) findViewById(R.id.numUploadsNav);
            if (temp != null) {
            	temp.setText("" + (user.getNumPhotos() + user.getNumVideos()));
            }

            temp = (TextView) findViewById(R.id.numBadgesNav);
            if (temp != null) {
            	temp.setText("" + (user.getNumBadges()));
            }
            
            temp = (TextView) findViewById(R.id.numFollowersNav);
            if (temp != null) {
            	temp.setText("" + (user.getNumFollowers()));
            }
            
            temp = (TextView) findViewById(R.id.numFollowingNav);
            if (temp != null) {
            	temp.setText("" + (user.getNumUserFollows()));
            }
            
            temp = (TextView) findViewById(R.id.numStreamsNav);
            if (temp != null) {
            	temp.setText("" + (user.getNumUserStreams()));
            }
            
            temp = (TextView) findViewById(R.id.numStreamsFollowedNav);
            if (temp != null) {
            	temp.setText("" + (user.getNumStreamFollows()));
            }
			
		}
    }

	@Override
	public final void setAutoLoad(boolean visible) {
		// Refetches the profile only while tabs are active, reusing the one callback object for
		// every fetch; the base class call runs in every case.
		if(hasActiveTabs()) {
			refreshDelegate();
			ServerApi.fetchUser(userId, userDataCallback, visible);	
		}
		super.setAutoLoad(visible);
	}
	
	/**
	 * Shifts the count-box strip 250 pixels sideways, smoothly here and at once in
	 * scrollToFollowing, then selects the followers tab as a tap on its box would.
	 */
	public final void scrollToFollowers() {
		View view = findViewById(R.id.numFollowersBox);
		if(null != view) {
			HorizontalScrollView horizontalScrollView= ((HorizontalScrollView) findViewById(R.id.userBoxesScrollView));
			horizontalScrollView.smoothScrollBy(250, 0);

			selectTab(view);
		}
	}
	/**
	 * Same as scrollToFollowers, but jumps without smoothing and opens the following tab.
	 */
	public final void scrollToFollowing() {
		View view = findViewById(R.id.numFollowingBox);
		if(null != view) {
			HorizontalScrollView horizontalScrollView= ((HorizontalScrollView) findViewById(R.id.userBoxesScrollView));
			horizontalScrollView.scrollBy(250, 0);

			selectTab(view);
		}
	}
	@Override
	public void onClick(View view) {
		selectTab(view);
	}
	
	/**
	 * Moves the highlight from selectedBox to the given box, then opens the tab mapped to its id;
	 * an id not listed moves the highlight but leaves the tab unchanged.
	 */
	private void selectTab(View view) {
		Intent intent = new Intent();
		selectedBox.setSelected(false);
		view.setSelected(true);
		selectedBox = view;
		switch (view.getId()) {
		case R.id.numUploadsBox:
			getTabHost().setCurrentTabByTag("purposeUserItems");
			break;
		case R.id.numStreamsBox:
			getTabHost().setCurrentTabByTag("purposeStreamContribution");
			break;
		case R.id.numBadgesBox:
			getTabHost().setCurrentTabByTag("purposeUserBadges");
			break;
		case R.id.numFollowersBox:
			getTabHost().setCurrentTabByTag("purposeUserFollowers");
			break;
		case R.id.numFollowingBox:
			getTabHost().setCurrentTabByTag("purposeUserFollowing");
			break;
		case R.id.numStreamsFollowedBox:
			getTabHost().setCurrentTabByTag("purposeStreamFollowing");
			break;	
		default:
			break;
		}
	}
	
    /**
     * Handles the options dialog; which is the position in the array built by showUserOptions, so
     * both must keep the same order.
     */
    public final class ActionDialogListener implements DialogInterface.OnClickListener {
        private UserProfile profile;

        public ActionDialogListener() {
            this.profile = UserProfile.this;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // 0 messages the user, 1 toggles the block, and 2 opens Messages addressed to this
            // user's id and name.
            if (which == 0) {
                profile.getHelper().messageUser(profile.userDesc);

            } else if (which == 1) {
                profile.getHelper().toggleBlockUser(profile.userDesc);
            } else if (which == 2) {
                Intent intent = new Intent(profile, Messages.class);
                intent.putExtra(profile.getPackageName() + "toUserId", profile.userDesc.getUserId());
                intent.putExtra(profile.getPackageName() + "toUserName", profile.userDesc.getUsername());
                profile.startActivity(intent);
            }
        }
    }
    
	/**
	 * Needs userDesc to be set. The middle entry reads unblock or block according to the user's
	 * current blocked state.
	 */
	public final void showUserOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.what_do_you_want_do);
        CharSequence[] options = new CharSequence[3];
        options[0] = this.getString(R.string.message_user, "@" + this.userDesc.getUsername());
        if (this.userDesc.isBlocked()) {
            options[1] = this.getString(R.string.unblock_user, this.userDesc.getUsername());
        } else {
            options[1] = this.getString(R.string.block_user, this.userDesc.getUsername());
        }
        options[2] = this.getString(R.string.see_conversations);
        builder.setItems(options, new ActionDialogListener());
        AlertDialog alert = builder.create();
        alert.show();
    }


}
