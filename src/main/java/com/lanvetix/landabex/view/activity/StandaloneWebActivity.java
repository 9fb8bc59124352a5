/*
 * Shows one web page in a WebViewFragment. The URL, action bar title, overlay colour and an
 * optional push notification id come from the launch extras. While resumed, it registers itself
 * and its web view with ApplicationController, and marks the view as the notification feature when
 * the URL is the configured notification history page. The back key walks the web view's history
 * before leaving the activity.
 */
package com.lanvetix.landabex.view.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.view.fragment.WebViewFragment;

public class StandaloneWebActivity extends FragmentActivity
{
	private WebViewFragment webViewFragment = null;
	/**
	 * Holds the launch URL. It stays empty when there are no extras and becomes null if the
	 * "urlString" extra is missing; onResume checks for both cases.
	 */
	private String mNotificationUrl = ""; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
        // This check runs before super.onCreate, which for a FragmentActivity restores saved
        // fragments.
        if (savedInstanceState != null) 
        {
            // If the bundle is not null, this indicates that the application has just been killed, so we need to restart it.
            ApplicationController.getInstance().restartApplication();
        }
        
        super.onCreate(savedInstanceState);
        
        ApplicationController.getInstance().setCurrentActivity(StandaloneWebActivity.this);
		ApplicationController.activities.add(StandaloneWebActivity.this);
		
		Bundle bundle = getIntent().getExtras();
        // With no extras, no layout or fragment is set and webViewFragment stays null. The null
        // checks below then skip every web view step.
        if (bundle != null) 
        {
            setContentView(R.layout.standalone_web_activity_layout);
            
            mNotificationUrl = bundle.getString("urlString");
            Parcelable overlayBackgroundColor = bundle.getParcelable("overlayBackgroundColor");
            
            ApplicationController.getInstance().setupActionBar(getActionBar());
            ApplicationController.getInstance().setActionBarTitle(getActionBar(), bundle.getString("actionBarTitle"));
    		getActionBar().getCustomView().findViewById(R.id.title).setPadding(0, 0, 0, 0);
            
            webViewFragment = new WebViewFragment();
            
            Bundle bundleWebViewFragment = new Bundle();
            bundleWebViewFragment.putString("urlString", mNotificationUrl);
            bundleWebViewFragment.putParcelable("overlayBackgroundColor", overlayBackgroundColor);
            if (getIntent().hasExtra("pushNotificationId"))
            {
            	bundleWebViewFragment.putString("pushNotificationId", getIntent().getStringExtra("pushNotificationId"));
            }
            else
            {
            	// An empty id is passed when the extra is absent, so the fragment always finds
            	// this key.
            	bundleWebViewFragment.putString("pushNotificationId", "");
            }
            webViewFragment.setArguments(bundleWebViewFragment);
            
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, webViewFragment).commit();
            
        }
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        ApplicationController.getInstance().clearReferences(this);
    }

	@Override
    protected void onResume()
    {
        super.onResume();
        
        ApplicationController.getInstance().setCurrentActivity(this);
        
        if (webViewFragment != null)
        {
	        ApplicationController.getInstance().setCurrentWebviewObject(webViewFragment.getWebView());
	        
	        // Example: a launch URL equal to the notification history URL, ignoring case, sets the
	        // feature to "Notification". Any other URL, or an empty one, resets it to null.
	        if((mNotificationUrl!=null) && (!mNotificationUrl.isEmpty()) && (mNotificationUrl.equalsIgnoreCase(ResourceConfiguration.getResourceConfiguration(ApplicationController.getInstance().getContext()).getNOTIFICATION_HISTORY_URL_STRING())))
	        {
	        	WebViewFragment.setCurrentWebviewFeature("Notification");
	        }
	        else
	        {
	        	WebViewFragment.setCurrentWebviewFeature(null);
	        }
        }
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
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {

        	// If the web view has earlier pages, the key is consumed by going back one page;
        	// otherwise the normal back handling runs.
        	if (webViewFragment != null)
            {
                if(webViewFragment.getWebView().canGoBack())
                {
                    webViewFragment.getWebView().goBack();
                    return true;
                }
                else
                {
                    super.onBackPressed();
                }
            }
        }
        
        // Other keys, and the back key when no fragment exists, reach the default handling.
        return super.onKeyDown(keyCode, event);
        
    }
	
	/**
	 * On the notification history page this reloads the page. On any other page it steps back one
	 * page if it can, and otherwise does nothing; the URL comparison ignores case.
	 */
	public void reloadNotificationHistoryContentView()
	{
		if (webViewFragment != null)
        {
			String urlString = webViewFragment.getWebView().getUrl();
            if(ResourceConfiguration.getResourceConfiguration(ApplicationController.getInstance().getContext()).getNOTIFICATION_HISTORY_URL_STRING().equalsIgnoreCase(urlString))
            {
            	webViewFragment.getWebView().reload();
            }
            else
            {
                if(webViewFragment.getWebView().canGoBack())
                {
                	webViewFragment.getWebView().goBack();
                }
            }
        }
	}
	
	public String getCurrentUrlString()
	{
		// Returns an empty string when no fragment was created.
		return (webViewFragment != null ? webViewFragment.getWebView().getUrl() : "");
	}
	
}
