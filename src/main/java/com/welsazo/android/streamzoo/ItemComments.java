/*
 * Shows one item and its comment list, with a composer for new comments and an options dialog for
 * each comment. setAutoLoad fetches a page of comments once the base class reports data ready.
 * parseItem turns each JSON entry into a CommentDesc, and decorateItemView fills the rows. Tapping
 * a comment stores it in selectedComment and fills optionLabels and optionActionIds in step.
 * OptionClickListener reads the tapped index back as an action id and acts on selectedComment.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.streamzoo.model.CommentDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;
import com.welsazo.android.listing.IconTextAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ItemComments extends VLSBaseListActivity
{
	ItemDesc item;
	int selectedIndex;

	/**
	 * Set by onListItemClick before the options dialog is shown and read by every option handler.
	 * It must stay the comment the dialog was built for.
	 */
	CommentDesc selectedComment = null;
	
	private Dialog optionsDialog = null;
	

	/**
	 * Parallel lists: the label at index n is shown in the dialog, and the action id at index n
	 * says what choosing it does. Both are replaced on each comment tap.
	 */
	private List<String> optionLabels;
	private List<Integer> optionActionIds;
	
	/**
	 * Each callback is wrapped in UiThreadCallback, and the handlers receive their results through
	 * that wrapper.
	 */
	private ApiCallback commentsCallback = new UiThreadCallback(new CommentsCallback(this));
	private ApiCallback userCallback = new UiThreadCallback(new UserCallback(this));
	private ApiCallback deleteCallback = new UiThreadCallback(new DeleteCommentCallback(this));
	
	public final class OptionClickListener implements DialogInterface.OnClickListener
	{
		private ItemComments owner = ItemComments.this;
		
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			
			// which is the tapped row of the dialog, the same index used when the parallel lists
			// were filled.
			int actionId = owner.optionActionIds.get(which);
			
			switch(actionId) {
			case R.string.reply_in_comments:
					{
						Intent intent = new Intent();
						
						intent.setClass(owner, SendMessage.class);
						intent.putExtra(owner.getPackageName() + "currItem", owner.item);
						intent.putExtra(owner.getPackageName() + "user", owner.selectedComment.getUser());
						intent.putExtra(owner.getPackageName() + "purpose", "purposePostCommentToUserInItem");
						owner.startActivity(intent);

						// After the reply composer starts, the list helper is refreshed and auto
						// loading is turned off for this screen.
						owner.refreshHelper();

						owner.autoLoad = false;
					}
					break;

			case R.string.message_user:
						{
							Intent intent = new Intent(owner, SendMessage.class);
							intent.putExtra(owner.getPackageName() + "purpose", "purPoseSendMessage");
							intent.putExtra(owner.getPackageName() + "user", owner.selectedComment.getUser());
							owner.startActivity(intent);

						}
						break;
				
			case R.string.feeds_go_to_user_profile:
				{
					owner.getHelper().openUserProfile(owner.selectedComment.getUser());
				}
				break;

			case R.string.delete_comment:
				{
					// The deleting message is shown before the request goes out; deleteCallback
					// receives the server's answer.
					owner.showDeletingMessage();
					
					ServerApi.deleteComment(owner.selectedComment.getCommentId(), owner.item.getItemId(), owner.deleteCallback);
				}
				break;

            // The action id is a string resource whose text begins with the userArray string.
            // Removing that prefix must leave a number that Integer.decode reads back as the index
            // that addUserReplyOptions passed to AppState.getUserArrayId. That index is a position
            // in the full mention list, so mentions skipped there do not shift it.
            case R.string.userArray0:
            case R.string.userArray1:
            case R.string.userArray2:
            case R.string.userArray3:
            case R.string.userArray4:
            case R.string.userArray5:
            case R.string.userArray6:
            case R.string.userArray7:
            case R.string.userArray8:
            case R.string.userArray9:
                {
                    ArrayList<UserDesc> userMentions = owner.selectedComment.getUserMentions();
                    String actionRes = owner.getString(actionId);

                    actionRes = actionRes.replaceFirst(owner.getString(R.string.userArray), "");

                    int userPos = Integer.decode(actionRes);
                    UserDesc user = userMentions.get(userPos);

                    //we can show the user details screen
                    Intent intent = new Intent(owner, UserProfile.class);
                    intent.putExtra(owner.getPackageName() + "username", user.getUserId());
                    owner.startActivity(intent);
                }
                break;

            // Same scheme as the user cases, using the streamArray prefix and an index into the
            // comment's tags.
            case R.string.streamArray0:
            case R.string.streamArray1:
            case R.string.streamArray2:
            case R.string.streamArray3:
            case R.string.streamArray4:
            case R.string.streamArray5:
            case R.string.streamArray6:
            case R.string.streamArray7:
            case R.string.streamArray8:
            case R.string.streamArray9:
                {
                    ArrayList<StreamDesc> streamMentions = owner.selectedComment.getTags();
                    String actionRes = owner.getString(actionId);
                    actionRes = actionRes.replaceFirst(owner.getString(R.string.streamArray), "");
                    int streamPos = Integer.decode(actionRes);

                    StreamDesc stream = streamMentions.get(streamPos);

                    Intent intent = new Intent(owner, StreamDetailGrid.class);
                    // This extra key has no package-name prefix, unlike the extras built elsewhere
                    // in this class.
                    intent.putExtra("currStream", stream);
                    owner.startActivity(intent);

                }
                break;
			}
		}
		
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		this.setContentView(R.layout.itemcomments);
		super.onCreate(savedInstanceState);

		// The item comes from the "currItem" extra; every later fetch, composer and delete call
		// uses its id.
		Bundle cachedExtras= restoreExtras(savedInstanceState); 
	      if(cachedExtras != null) {
	    	  	this.item = (ItemDesc)cachedExtras.getParcelable("currItem");
	      }

		Button addComment = (Button)findViewById(R.id.addCommentBtn);
		if(addComment != null) {
			addComment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v) {
					openCommentComposer();
				}
				
			});
		}
		
		ImageView addUserIcon= (ImageView)findViewById(R.id.addUserIcon);
		if(addUserIcon != null && AppState.isLoggedIn()) {
			ImageLoader loader = ImageLoader.getInstance(this);
			loader.load(AppState.getCurrentUser().getAvatarUrl(),
						this,
						addUserIcon,
						R.drawable.default_thumb_avatar);
		}
		
		// The adapter is created only once, with a row layout for comments and a layout for the
		// empty list.
		if(adapter == null) {
			adapter = new ItemAdapter<>(this, R.layout.commentslistitem, R.layout.emptylist);
			setListAdapter(adapter);
		}

		ImageLoader loader = ImageLoader.getInstance(this);
		ItemViewBinder.bindItemView(this, loader, item);
		
	}

	@Override
    public void onResume()
    {
		super.onResume();
		setAutoLoad(autoLoad);
    }
    

	
	@Override
	final public void setAutoLoad(boolean newAutoLoad)
	{

		// Comments for the current page are fetched only when the base class reports data ready.
		// Either way, the flag is passed on to the base setAutoLoad.
		if(isDataReady()) {
			Logger.debug("updating ui");
			stopHelper();
		    ServerApi.fetchComments(item.getItemId(), getCurrentPage(), commentsCallback, newAutoLoad);
		}
		 
		super.setAutoLoad(newAutoLoad);
	}
	

	
	@Override
	protected final Object parseItem(JSONObject json) {
		return CommentDesc.fromJson(json);
	}
	
	public final void openCommentComposer()
	{
		// When signed out, the login starts with request code 0 instead of the composer opening.
		if(!AppState.isLoggedIn()) {
			NavigationHelper helper = getHelper();
			helper.startLoginForResult(0);
		} else {
			Intent intent = new Intent(this, SendMessage.class);
			intent.putExtra(getPackageName() + "currItem", item);
			intent.putExtra(getPackageName() + "purpose", "purposePostCommentInItem");
			startActivityForResult(intent, 10);
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A successful result for request code 6 calls openCommentComposer again. Request code 10
		// is the composer started in openCommentComposer; on success, auto loading is turned off,
		// paging is reset and the helper is refreshed.
		if(resultCode == Activity.RESULT_OK && requestCode == 6) {
			openCommentComposer();
		} else if(resultCode == Activity.RESULT_OK && requestCode == 10) {
			Logger.debug("got result");
			autoLoad = false;
			resetPaging();
			refreshHelper();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
			
	}


	@Override
	public final View decorateItemView(View view, final Object item, int position)
	{
	
        if(item != null) {
            if(item instanceof CommentDesc) {
                final CommentDesc comment = (CommentDesc)item;
                // The row tag holds the id of the comment the row shows, so a recycled row already
                // bound to the same comment is left untouched. A row tagged "c1" that is reused
                // for "c2" is fully rebound.
                if(!comment.getId().equals(view.getTag())) {
                    view.setTag(comment.getId());
                    TextView topText = (TextView)view.findViewById(R.id.toptext);
                    TextView bottomText = (TextView)view.findViewById(R.id.bottomtext);
                    ImageView icon = (ImageView)view.findViewById(R.id.icon);
                    TextView timestamp = (TextView)view.findViewById(R.id.timestamp);
                    if(icon != null) {
                        ImageLoader.getInstance(this).load(comment.getUser().getAvatarUrl(), this, icon, R.drawable.default_thumb_content);
                        icon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getHelper().openUserProfile(comment.getUser());
                            }
                        });
                    }
                    if(bottomText != null) {
                        bottomText.setText(comment.getCommentText());
                    }
                    if(topText != null) {
                        topText.setText(comment.getUser().getUsername());
                    }
                    if(timestamp != null) {
                        timestamp.setText(DateUtil.formatRelativeTime(comment.getCommentTime()));
                    }
                }
            }
        }
		
		return view;
	}
	
	@Override
	public final View bindEmptyView(View emptyView)
	{
		// Fills the shared empty-list layout with the comments icon and texts, skipping any view
		// the layout lacks.
		if(emptyView != null) {
			ImageView image = (ImageView)emptyView.findViewById(R.id.emptyListImage);
			if(image != null) {
				image.setImageResource(R.drawable.blank_state_icon_comments);
			}
			
			TextView text = (TextView)emptyView.findViewById(R.id.topText);
			if(text != null) {
				text.setText(R.string.comments_empty_message_title);
			}

			text = (TextView)emptyView.findViewById(R.id.bottomText);
			if(text != null) {
				text.setText(R.string.comments_empty_message_desc);
			}
		}
		
		
		return emptyView;
	}
	


    /**
     * Adds one profile option per mentioned user, looking only at the first 10 mentions to match
     * the ten userArray ids. It leaves out the comment's author, who already has a profile entry,
     * and the current user.
     */
    private void addUserReplyOptions()
    {
        ArrayList<UserDesc> userMentions = selectedComment.getUserMentions();
        if(userMentions != null) {
            for(int i = 0; i < userMentions.size() && i < 10; i++) {
                UserDesc user = userMentions.get(i);
                if(!user.getUsername().equals(selectedComment.getUser().getUsername()) && //not comment author
                        !user.getUsername().equals(AppState.getCurrentUser().getUsername()) ) { //not current user

                    optionLabels.add(getString(R.string.feeds_go_to_user_profile, user.getUsername()));
                    optionActionIds.add(AppState.getUserArrayId(i));
                }
            }
        }
    }



    /**
     * Adds a "#" plus tag-name option for each of the first 10 tags, with no filtering.
     */
    private void addStreamOptions()
    {
        ArrayList<StreamDesc> streamMentions = selectedComment.getTags();
        if(streamMentions != null) {
            for(int i = 0; i < streamMentions.size() && i < 10; i++) {
                StreamDesc stream = streamMentions.get(i);
                //add stream and a hashtag
                optionLabels.add("#" + stream.getTagName());
                optionActionIds.add(AppState.getStreamArrayId(i));
            }
        }
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Object clickedItem = adapter.getItem(position);
		if(clickedItem != null && clickedItem instanceof CommentDesc) {
            // Options are built in a fixed order: reply, message and profile for the author, then
            // mentioned users, then tags, then delete when allowed. Take a deletable comment whose
            // two mentions are its author and one other user, with one tag. Its dialog has six
            // rows, and row 3 carries getUserArrayId(1).
            selectedComment = (CommentDesc)adapter.getItem(position);
            optionLabels = new ArrayList<String>();
            optionActionIds = new ArrayList<Integer>();

            optionLabels.add(getString(R.string.reply_in_comments, selectedComment.getUser().getUsername()));
            optionActionIds.add(R.string.reply_in_comments);

            optionLabels.add(getString(R.string.message_user, selectedComment.getUser().getUsername()));
            optionActionIds.add(R.string.message_user);

            optionLabels.add(getString(R.string.feeds_go_to_user_profile, selectedComment.getUser().getUsername()));
            optionActionIds.add(R.string.feeds_go_to_user_profile);

            addUserReplyOptions();
            addStreamOptions();

            if(selectedComment.isDeletable()) {
                optionLabels.add(getString(R.string.delete_comment));
                optionActionIds.add(R.string.delete_comment);
            }

            IconTextAdapter iconAdapter = new IconTextAdapter(ItemComments.this,
                    optionLabels.toArray(new String[] {}));

            optionsDialog = new AlertDialog.Builder(ItemComments.this)
                    .setTitle(R.string.what_do_you_want_do)
                    .setAdapter(iconAdapter, new OptionClickListener()).create();
            optionsDialog.show();

        }

		
		// The base handler runs for every click, after any dialog is shown.
		super.onListItemClick(l, v, position, id);
	}
	

}
