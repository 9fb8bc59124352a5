/*
 * Shows the MuPDF viewer from its parent activity, but puts a custom action bar layout on top that
 * displays the app name.
 */
package com.lanvetix.landabex.view.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.lanvetix.landabex.R;

public class MuPdfCustomActivity extends MuPDFActivity {
      
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		    // show a custom title view in the ActionBar
		    ActionBar actionBar = getActionBar();
		    // This replaces every display option with only the custom-view one, so the default
		    // title and icon are hidden.
		    actionBar.setDisplayOptions(
		      ActionBar.DISPLAY_SHOW_CUSTOM);
		    actionBar.setCustomView(R.layout.abs_layout);
		    

		    TextView tv = (TextView) findViewById(R.id.mytext);
		    tv.setText(getResources().getString(R.string.app_name));
	}

}
