/*
 * Shows a placeholder UnimplementedFeatureFragment under an action bar whose title comes from the
 * "actionBarTitle" extra; with no extras, nothing is placed on screen. Each create and resume
 * registers the activity as current with ApplicationController. Pause and destroy pass it to
 * clearReferences.
 */
package com.lanvetix.landabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.view.fragment.UnimplementedFeatureFragment;

public class UnimplementedFeatureActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Done before super.onCreate, so a recreated activity asks for the restart before the
        // framework restores its fragments.
        if (savedInstanceState != null) 
        {
            // If the bundle is not null, this indicates that the application has just been killed, so we need to restart it.
            ApplicationController.getInstance().restartApplication();
        }
        super.onCreate(savedInstanceState);
        
        ApplicationController.getInstance().setCurrentActivity(this);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) 
        {
            setContentView(R.layout.standalone_web_activity_layout);
                 
            ApplicationController.getInstance().setupActionBar(getActionBar());
            ApplicationController.getInstance().setActionBarTitle(getActionBar(), bundle.getString("actionBarTitle"));
    		getActionBar().getCustomView().findViewById(R.id.title).setPadding(0, 0, 0, 0);
            
    		Fragment unimplementedFeatureFragment = new UnimplementedFeatureFragment();
    		
            // A new fragment is created on every onCreate, replacing any fragment already in the
            // content container.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, unimplementedFeatureFragment).commit();
            
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        ApplicationController.getInstance().clearReferences(this);

    }

	@Override
    protected void onResume() {
        super.onResume();
        
        // Only a hint to the runtime, which may ignore it.
        System.gc();
        
        ApplicationController.getInstance().setCurrentActivity(this);
        
    }
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApplicationController.getInstance().clearReferences(this);
	}

    
}
