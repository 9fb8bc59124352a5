package com.lanvetix.landabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.view.fragment.WebViewFragment;

/**
 * Shows the branch selection page in a WebViewFragment under the fixed title "Afdeling". The back
 * key is swallowed here.
 */
public class BranchSelectionWebActivity extends FragmentActivity  
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Checked before super.onCreate, so the restart is requested before the framework restores
        // fragments from the bundle.
        if (savedInstanceState != null) 
        {
            // If the bundle is not null, this indicates that the application has just been killed, so we need to restart it.
            ApplicationController.getInstance().restartApplication();
        }
        super.onCreate(savedInstanceState);
        
        ApplicationController.getInstance().setCurrentActivity(this);
                
        setContentView(R.layout.branch_selection);
        
        ApplicationController.getInstance().setupActionBar(getActionBar());
        ApplicationController.getInstance().setActionBarTitle(getActionBar(), "Afdeling");
		// Needs setupActionBar to have installed a custom view that contains R.id.title, or
		// getCustomView() has nothing to search.
		getActionBar().getCustomView().findViewById(R.id.title).setPadding(0, 0, 0, 0);
        
		Fragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("urlString", ResourceConfiguration.getResourceConfiguration(getApplicationContext()).getBRANCH_SELECTION_URL_STRING());
        webViewFragment.setArguments(bundle);
        
		// The fragment goes into the window's root content frame, not into a view of
		// branch_selection.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, webViewFragment).commit();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) //Manage back key of the phone
    {
        // Returning without calling super keeps the framework from tracking the press, so onKeyUp
        // never reaches onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        { 	
        	//The back key is ignored on this screen
        	return false;
        }
        else
        {
        	//For keys that are not being manage, let it pass to the propper place (WebView, ListView, etc)
        	return super.onKeyDown(keyCode, event);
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
        
        System.gc();
        
        ApplicationController.getInstance().setCurrentActivity(this);
        
    }
	

	@Override
    protected void onStop()
    {
    	super.onStop();
    	
    	ApplicationController.getInstance().dismissProgressHUD();
    }
    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApplicationController.getInstance().clearReferences(this);
		
		//Trigger garbage collection
		System.gc();
	}

    
}
