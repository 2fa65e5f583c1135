/*
 * Autocomplete field whose three constructors all apply one dropdown setup: suggestions after one
 * typed character and the application background colour behind the list.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class GroupSelectionAutoCompleteTextView extends AutoCompleteTextView {
	
		      
	/**
	 * A later setThreshold call, as GroupSelectionFragment makes, replaces the threshold of 1 set
	 * here.
	 */
	public void setupDropdown() {
		this.setThreshold(1);
		this.setDropDownBackgroundResource(R.color.application_background_color);
     }	
	
	public GroupSelectionAutoCompleteTextView(Context context) {
		super(context);
		setupDropdown();
	}

	public GroupSelectionAutoCompleteTextView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		setupDropdown();
	}

	public GroupSelectionAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupDropdown();
	}
	
	
}
