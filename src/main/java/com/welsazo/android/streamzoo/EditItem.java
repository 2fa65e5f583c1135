/*
 * Edits the description of one item received as the "currItem" extra and sends the change with
 * ServerApi.updateItem. A counter shows how many characters remain against the configured maximum.
 * For a logged-in user, the screen also asks the server for stream hints near the item's place and
 * time, and AddItem.populateCandidates turns them into candidates beside the text field. After a
 * successful save, the in-memory item gets the new description and the screen closes.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditItem extends VLSBaseActivity {

    private TextView charCountView;
    private EditText descriptionField;
    private InputMethodManager inputMethodManager;
    private String description;
    /**
     * Read once from AppConfig when the activity is built; both the counter and the initial count
     * use it.
     */
    private final int maxLength = AppConfig.getMaxDescriptionLength();
    private LinearLayout candidatesView;
    private ItemDesc item;
	/**
	 * Captured so that the anonymous hint callback can pass this activity to populateCandidates.
	 */
	private Activity activity = this;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.edititemcaption);
        super.onCreate(savedInstanceState);

        // The item must be present: the code below reads it without a null check.
        Bundle extras = ensureExtras(savedInstanceState);
		if (extras != null) {
			this.item = (ItemDesc) extras.getParcelable("currItem");
		}
                
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        descriptionField = (EditText) findViewById(R.id.description);
        charCountView = (TextView)findViewById(R.id.charLeft);
        inputMethodManager.showSoftInput(descriptionField, 0); 

        getHelper().bindHeaderButtons();

        View button = getHelper().showNextButton(R.string.update);
        if (button != null)
        	button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	save();
                }
            });
                
        descriptionField.setText(item.getDescription());
		descriptionField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		
        if (charCountView != null) {
			// Remaining characters are the maximum minus the current length; with a maximum of 140
			// and 150 typed characters, it shows -10.
			charCountView.setText(getString(R.string.char_left, (maxLength - descriptionField.getText().length())));
		}
        descriptionField.addTextChangedListener(new TextWatcher() {			
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int count, int after) { }							
	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }							
	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		if (charCountView != null) {
	    			charCountView.setText(getString(R.string.char_left, (maxLength - descriptionField.getText().length())));
	    		}
	    	}								
	   });

        candidatesView = (LinearLayout)findViewById(R.id.candidatesView1);
        
        if (AppState.isLoggedIn()) {
        	UiThreadCallback callback = new UiThreadCallback(new JsonCallback() {
		        @Override
		        public void onSuccess(JSONObject json, boolean fromCache, boolean cacheIsStale) {
					try {
						// The "mine" array of the reply becomes the candidate list; if it fails to
						// parse, the exception is swallowed and no candidates appear.
						JSONArray feedItems = new JSONArray(json.optString("mine"));
						AddItem.populateCandidates(activity, candidatesView, descriptionField, feedItems);
					} catch (JSONException e) {
					}
		        }
		    });

			Double lat = item.getLatitude();
			Double lng = item.getLongitude();
			Date createDate = item.getCreateTime();
			// An item with no create time is looked up with the current time instead.
			if (createDate == null) {
				createDate = new Date();
			}

        	// Asks for 10 hints near the item's coordinates, with the time formatted as
        	// "yyyy-MM-dd HH:mm:ss z".
        	ServerApi.fetchStreamHints(10, lat, lng, DateUtil.formatDate(createDate.getTime(), "yyyy-MM-dd HH:mm:ss z"), callback);
        }
    }

    public final void save() 
	{	    		
    	description = descriptionField.getText().toString().trim();
    	// An invalid description shows a toast and nothing is sent.
    	if (!AppState.isValidDescription(description)) {
        	Toast.makeText(getBaseContext(), 
                    R.string.have_to_enter_description, 
                    Toast.LENGTH_LONG).show();
        	return;
    	}

		applyLayoutMode(R.string.updating);
		inputMethodManager.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);

		final EditItem editItem = this;
		UiThreadCallback callback = new UiThreadCallback(new JsonCallback() {
			@Override
			public void onSuccess(JSONObject json, boolean fromCache, boolean cacheIsStale) {
				try {
					// The local item is changed only after a non-null reply, so a failed save
					// leaves its old description.
					if (json != null) {
						NavigationHelper.dismissProgress();
						editItem.item.setDescription(editItem.description);
						editItem.finish();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onError(Throwable exception, int errorCode, String message) {
				NavigationHelper.dismissProgress();
				Dialogs.createDialog(AppState.getCurrentActivity(), android.R.drawable.ic_dialog_alert, message, null).show();
			}
		});

		ServerApi.updateItem(this.item.getItemId(), description, callback);
	}    
}
