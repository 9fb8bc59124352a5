/*
 * Connects a web page in a WebView to native Android features through Jockey events. The page
 * sends named events with map payloads, and the handlers here show dialogs, record version-control
 * state, add calendar entries, start sharing, open or download PDFs, pick images and switch
 * pull-to-refresh on or off. onCreateView builds the web view client and Jockey once, registers
 * the handlers, and binds Jockey to the current web view each time the view is built. Replies go
 * back to the page through jockey.send and are always posted to the UI thread of the current
 * activity. The image picker spans two calls: the openFileDialog handler stores the id and resize
 * limits in fields, and onActivityResult reads them when the picked image comes back.
 */
package com.lanvetix.landabex.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyHandler;
import com.jockeyjs.JockeyImpl;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.event.ButtonEventListener;
import com.lanvetix.landabex.event.CompleteEventListener;
import com.lanvetix.landabex.model.configuration.DocumentFeatureConfiguration;
import com.lanvetix.landabex.model.document.Document;
import com.lanvetix.landabex.model.document.DocumentList;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.model.versioncontrol.VersionControlUpdateType;
import com.lanvetix.landabex.service.AppUserService;
import com.lanvetix.landabex.service.DocumentService;
import com.lanvetix.landabex.service.GlobalConfigurationService;
import com.lanvetix.landabex.service.MapService;
import com.lanvetix.landabex.service.VersionControlService;
import com.lanvetix.landabex.service.ViewSponserService;
import com.lanvetix.landabex.service.external.EventCalendarService;
import com.lanvetix.landabex.service.external.FileDownloaderHttpClient;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.util.MarshMallowPermission;
import com.lanvetix.landabex.util.MessageBox;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.activity.BranchSelectionWebActivity;
import com.lanvetix.landabex.view.activity.MuPdfCustomActivity;
import com.lanvetix.landabex.view.activity.ShareOnFacebookActivity;
import com.lanvetix.landabex.view.activity.StandaloneWebActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;
import com.lanvetix.landabex.view.webview.CustomWebViewClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A page whose web view, progress bar and pull-to-refresh layout come from
 * AbstractWebViewFragmentBase; this class adds the Jockey wiring and the native actions behind
 * each event.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends AbstractWebViewFragmentBase
{
	/**
	 * Log tag; logging happens only when Constants.ALLOW_TO_LOG is set.
	 */
	private final static String TAG = "WebViewFragment";
	
	/**
	 * Static, so one value holds for all instances at once. The minor and revision handlers
	 * compare an incoming feature against it, ignoring case, and react on screen only when it is
	 * neither null nor empty.
	 */
	private static String currentWebviewFeature = null;

	/**
	 * Request code passed to startActivityForResult by openFileDialog and matched in
	 * onActivityResult; other codes go only to the base class.
	 */
	private final static int FILE_SELECT_CODE = 0;
	
	/**
	 * Id and resize limits from the latest openFileDialog payload, kept until the picked image
	 * returns; a second openFileDialog before then overwrites them. Each is 0 when the payload
	 * lacks its key, and an id of 0 stops the result from being sent to the page.
	 */
	private long fileId = 0; 
	private int maxWidth = 0;
	private int maxHeight = 0;
	private int quality = 0;
	
	/**
	 * Created once per fragment in onCreateView and kept when the view is recreated, so the
	 * handlers are registered only on the first build.
	 */
	private Jockey jockey;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}
	
	/**
	 * Handles the image picker's result. On RESULT_OK it encodes the picked image off the UI
	 * thread and passes the Base64 text to jockeySendFileBase64, which posts the send back to the
	 * UI thread; a cancelled pick sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent intent)
	{
		switch (requestCode)
		{
			case FILE_SELECT_CODE:
				
				Activity currentActivity = ApplicationController.getInstance().currentActivity();
				if (resultCode == Activity.RESULT_OK)  
				{
					// A plain background thread keeps reading and resizing the image off the UI
					// thread. The thread reads maxWidth, maxHeight, quality and fileId when it
					// runs, not when it is created.
					Thread thread = new Thread(new Runnable() {
			            public void run() {
			            	// Get Base64 for image selected and send to web by jockey event.
			            	HashMap<String,Integer> resizeProperty = new HashMap<String,Integer>();
			            	resizeProperty.put("maxWidth", maxWidth);
			            	resizeProperty.put("maxHeight", maxHeight);
			            	resizeProperty.put("quality", quality);
			            	jockeySendFileBase64(fileId, AppHelper.encodeImagesBase64(intent, context, resizeProperty));
			            }
			        });
					
					thread.start(); 
				}
				break;
			default:
				break;
		}
	    
		// Runs for every request code after the switch, so the base class still receives its own
		// results.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds the base view, then creates the web view client and Jockey only when they are still
	 * null, so a recreated view reuses both and keeps the handlers already registered.
	 */
	@SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
	    super.onCreateView(inflater, container, savedInstanceState);
	  
	    if(this.customWebViewClient == null)
	    {
	    	// An absent push notification id is passed as an empty string.
	    	this.customWebViewClient = new CustomWebViewClient(getActivity(), this, pushNotificationId!= null? pushNotificationId: "");
	    }
	    
	    if(this.jockey == null)
	    {
	    	this.jockey = JockeyImpl.getDefault();
	    	// The client is given to Jockey before configure binds Jockey to the web view.
	    	this.jockey.setWebViewClient(this.customWebViewClient);
	        
	    	// Runs once per Jockey instance; each handler closes over this fragment, so later
	    	// events read and change this fragment's fields.
	    	registerJockeyEvents();
	    }
	    
	    // Runs on every view build because mWebView may be a new instance after the view is
	    // recreated.
	    this.jockey.configure(mWebView);	    
	    
	    // Set on every build because the progress bar and layout belong to the view just created.
	    this.customWebViewClient.setProgressBar(this.progressBar);
	    this.customWebViewClient.setPullToRefreshLayout(this.mPullToRefreshLayout);
 
	    return webViewFragmentView; 
	}

	/**
	 * Turns off zoom controls and the vertical scroll bar on top of the base setup, then adds a
	 * touch listener that applies the pull-to-refresh flag.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void setupWebview()
	{
		super.setupWebview();
	    
	    // To enable or disable scroll vertical bar, we can enable or disable by use this method setVerticalScrollBarEnabled
	    mWebView.setVerticalScrollBarEnabled(false);	    
	    
	    mWebView.getSettings().setBuiltInZoomControls(false);
		
		mWebView.getSettings().setDisplayZoomControls(false);
		
		mWebView.setVerticalScrollBarEnabled(false);
		
		// On touch down, disable pull to refresh if it is turned off; on touch up, request focus for the WebView.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
            @Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// count is local and starts at 0 for every event, so after the increment it is
				// always 1. The layout is therefore disabled on every down touch while
				// isEnablePullDownToRefresh is false; when the flag is true, the layout keeps its
				// current state.
				int count = 0;
			    switch (event.getAction())
				{
			    	case MotionEvent.ACTION_DOWN:
			    		if(!isEnablePullDownToRefresh)
						{
			    			count++;
	
			    			if(count == 1)
			    			{
			    				mPullToRefreshLayout.setEnabled(false);
				            }
						}
			    		
			    		break;
			    		
			    	case MotionEvent.ACTION_UP:
						// Focus is requested only when the web view lacks it, so repeated taps do
						// not request it again.
						if(!v.hasFocus())
			    			v.requestFocus();
			    		
			    		break;
			    		
			    	default:
			    		break;
			    }
			    
				// Returning false leaves the event unconsumed, so the web view still scrolls and
				// handles taps itself.
				return false;
			}
		});		
	}
 
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The selected tab's page records its web view as the current one: the tab change that
		// selected the start tab came before its view existed.
		if (getUserVisibleHint() && getArguments().containsKey("featureType"))
		{
			// Only a visible page created with a featureType argument registers here, and
			// getArguments() must be non-null at this point. The minor and revision handlers
			// compare against this object to decide which page shows the alert.
			ApplicationController.getInstance().setCurrentWebviewObject(mWebView);
		}
		
		// Include Garbage Collection when app resumes.
		System.gc();			
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        		
    }
    
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

	}

	@Override
    public void onDestroy()
    {
        super.onDestroy();
        
    	// Note: Include Garbage Collection when destroying this fragment that used WebView.
        System.gc();
    }
	
	/**
	 * Returns null until onCreateView has run once.
	 */
	public CustomWebViewClient getCustomWebViewClient()
	{
		return this.customWebViewClient;
	}

	/**
	 * Changes the feature for every instance, since the field is static.
	 */
	public static void setCurrentWebviewFeature(String currentWebviewFeature)
	{
		WebViewFragment.currentWebviewFeature = currentWebviewFeature;
	}
	
	/**
	 * Each event name is cleared with off before on, so registering again does not add a second
	 * handler for the same name.
	 */
	private void registerJockeyEvents()
	{
		 this.jockey.off("closeBranchSelectionScreen");
	     
		 this.jockey.on("closeBranchSelectionScreen", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	// Acts only when the current activity is exactly BranchSelectionWebActivity or
	            	// StandaloneWebActivity; subclasses do not match because the classes are
	            	// compared with ==.
	            	Activity currentActivity = ApplicationController.getInstance().currentActivity();
	            	
	            	if (currentActivity != null && (currentActivity.getClass() == BranchSelectionWebActivity.class || currentActivity.getClass() == StandaloneWebActivity.class))
                    {
                    	AppUserService appUserService = AppUserService.getAppUserService(context);
                        
                        // Gets the shop data before finishing the activity. 
                        currentActivity.finish();
                        
                        // Read before isSelectedBranch is set to true below, so showPowerBy
                        // reflects the state before this choice. A user with no earlier branch
                        // gets showPowerBy true; a user who already had one gets false.
                        boolean isSelectedBranch = appUserService.getAppUser().isSelectedBranch;
                        
                        // The new-branch path needs key equal to "OK" and isBranchChanged equal to
                        // Boolean.TRUE. Any other pair, for example "OK" with false, returns to
                        // the parent activity instead.
                        if (payload.get("key").equals("OK") && payload.get("isBranchChanged").equals(Boolean.TRUE))
    					{
                    		// Marks the user authenticated, deletes the stored documents and saves
                    		// the user with a branch selected, all before AppInitializeActivity
                    		// starts, so it starts from that state.
                    		appUserService.setUserAuthenticated(true);
        					
        					AppUser appUser = appUserService.getAppUser();
        							
        					// Delete all documents only if user leaves one shop and enters a new one.
        					DocumentService.getDocumentService(context).deleteAllDocuments();
        					
        					// Set IsSelectedBranch = true.
        					
    						appUser.isSelectedBranch = true;
    						// Saved after the documents are deleted, so the stored user already
    						// has a branch selected when the restart begins.
    						appUserService.saveAppUser(appUser);
        					
        					ViewSponserService viewSponserService = ViewSponserService.getViewSponserService(context);
        					viewSponserService.setSponsorViewHasShown(true);        					
        					
        					// Reset time interval request
        					MapService.getMapService(context).resetRequestTimeIntervalForGeofence();

        					
        					// Redirect to AppInitializeActivity
        					Intent intent = new Intent(context, AppInitializeActivity.class);
        					// CLEAR_TOP with SINGLE_TOP reuses an instance already on the back
        					// stack and removes the activities above it, instead of adding another
        					// copy.
        					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        					
        					if(isSelectedBranch)
                            {
                            	intent.putExtra("showPowerBy", false);
                            }
                            else
                            {
                            	intent.putExtra("showPowerBy", true);
                            }
        					
        					// Started through the fragment; the branch activity was already
        					// finished above.
        					WebViewFragment.this.startActivity(intent);
    					}
    					else
    					{
    						// Gets the intent of current activity
        					Intent currentActivityIntent = currentActivity.getIntent();
        					
        					// Gets the parent activity name
        					String parentActivity = currentActivityIntent.getExtras().getString("parentActivity");
        					
        					// parentActivity comes from the extras of the finishing activity's
        					// intent. A name other than the three checked leaves intent null, so
        					// only the finish happens.
        					Intent intent = null;
        					
        					// Process redirect back to parent activity.
        					if(parentActivity.equals("AppInitializeActivity") || 
        							parentActivity.equals("ViewSponsorActivity"))
        					{
            					// Redirect to 'AppInitialize'
            					intent = new Intent(context, AppInitializeActivity.class);        						
        					}
        					else if(parentActivity.equals("TabViewsActivity"))
        					{
        						// Redirect to 'TabViews'
        						intent = new Intent(context, TabViewsActivity.class);
        					}
        					
        					// Make sure the intent will be not null before redirect.
        					if(intent != null)
							{        						
    							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    							WebViewFragment.this.startActivity(intent);
							}
						}
                    }
	            }
	        });
	     
	     // Shows an OK dialog when the payload has a message; an absent or empty title falls back
	     // to the R.string.informatation text. An empty message shows nothing, and the OK button
	     // cancels the dialog.
	     this.jockey.off("alertInformation");
	        
	     this.jockey.on("alertInformation", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	                {
	            		// A title or message of a type other than String throws ClassCastException
	            		// here, which the catch block logs.
	            		if (payload.get("message") != null)
						{
	            			String title = (String) payload.get("title");
	                		String message = (String)payload.get("message");
	                		
	                		if(title == null || title.isEmpty())
	                		{
	                			title = ApplicationController.getInstance().getContext().getString(R.string.informatation);
	                		}
							
							// title is empty here only when the fallback string resource is empty.
							if (!title.isEmpty() && !message.isEmpty())
							{							
								MessageBox.getInstance().Ok(title, message, ApplicationController.getInstance().currentActivity(), new ButtonEventListener()
								{
									@Override
									public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog)
									{
										dialog.cancel();
									}
								});
							}
						}
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	        
	     // Same flow as alertInformation, with R.string.warning as the fallback title.
	     this.jockey.off("alertWarnings");
	     
	     this.jockey.on("alertWarnings", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	                {
	            		if (payload.get("message") != null)
						{
	            			String title = (String) payload.get("title");
	                		String message = (String)payload.get("message");
	                		
	                		if(title == null || title.isEmpty())
	                		{
	                			title = ApplicationController.getInstance().getContext().getString(R.string.warning);
	                		}
							
							if (!title.isEmpty() && !message.isEmpty())
							{							
								MessageBox.getInstance().Ok(title, message, ApplicationController.getInstance().currentActivity(), new ButtonEventListener()
								{
									@Override
									public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog)
									{
										dialog.cancel();
									}
								});
							}
						}
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Same flow as alertInformation, with R.string.error_title as the fallback title.
	     this.jockey.off("alertErrors");
	        
	     this.jockey.on("alertErrors", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	                {
	            		if (payload.get("message") != null)
						{
	            			String title = (String) payload.get("title");
	                		String message = (String)payload.get("message");
	                		
	                		if(title == null || title.isEmpty())
	                		{
	                			title = ApplicationController.getInstance().getContext().getString(R.string.error_title);
	                		}
							
							if (!title.isEmpty() && !message.isEmpty())
							{							
								MessageBox.getInstance().Ok(title, message, ApplicationController.getInstance().currentActivity(), new ButtonEventListener()
								{
									@Override
									public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog)
									{
										dialog.cancel();
									}
								});
							}
						}
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Same flow as alertErrors, except message is not checked for null first. A missing
	     // message throws at message.isEmpty(), and the catch block logs it without showing a
	     // dialog.
	     this.jockey.off("alertNewsletterValidationFailed");	     
	        
	     this.jockey.on("alertNewsletterValidationFailed", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
		            try
		            {
		            	String title = (String) payload.get("title");
		         		String message = (String)payload.get("message");
		         		
		         		if(title == null || title.isEmpty())
		         		{
		         			title = ApplicationController.getInstance().getContext().getString(R.string.error_title);
		         		}
		 				
		 				if (!title.isEmpty() && !message.isEmpty())
		 				{							
		 					MessageBox.getInstance().Ok(title, message, ApplicationController.getInstance().currentActivity(), new ButtonEventListener()
		 					{
		 						@Override
		 						public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog)
		 						{
		 							dialog.cancel();
		 						}
		 					});
		 				}
					}
		            catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Stores the key as the new version with type Major and an empty feature, then always
	     // shows the major-change alert, whichever page is current.
	     this.jockey.off("alertMajorChange");
	     
	     this.jockey.on("alertMajorChange", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	                {	            		
						// Receive the new version update update version control data repository.
	            		String message = (String)payload.get("key");
						VersionControlService.getVersionControlService(context).setVersionControl(AppHelper.checkNullOrEmpty(message), VersionControlUpdateType.Major, "");
						
						MessageBox.getInstance().alertWhenHavingMajorChange();
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Stores the version as Minor with its feature. It reacts on screen only when the payload
	     // names a feature, that feature equals currentWebviewFeature ignoring case (so "ABC"
	     // matches "abc"), and this fragment's web view is the current one; otherwise the version
	     // is stored without any change on screen.
	     this.jockey.off("alertMinorChange");
	     
	     this.jockey.on("alertMinorChange", new JockeyHandler() {		     
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	                {	            		
						// Receive the new version update version control data repository.
	            		String message = (String)payload.get("key");
	            		String feature = (String)payload.get("feature");
						
						VersionControlService.getVersionControlService(context).setVersionControl(AppHelper.checkNullOrEmpty(message), VersionControlUpdateType.Minor, AppHelper.checkNullOrEmpty(feature));
						
	                	if (feature != null && !feature.isEmpty() && currentWebviewFeature != null && !currentWebviewFeature.isEmpty())
	                	{
	                		if (currentWebviewFeature.equalsIgnoreCase(feature))
	                		{
	                			// The identity check against the web view recorded in onResume
	                			// keeps the update and alert on the visible page only.
	                			if (ApplicationController.getInstance().getCurrentWebViewObject() == mWebView)
	                			{
		                			// Update something on current screen (e.g. Delete butoon) if currentWebView is on shopping list page.
		                			changeViewStateForMinorUpdated();                		
		                			
		                			// Show messagebox when having minor version has updated,
		    	            		MessageBox.getInstance().alertWhenHavingFeatureChange(currentWebviewFeature);
	                			}
	                		}
	                	}
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Works like alertMinorChange but does not call changeViewStateForMinorUpdated. It also
	     // skips the alert while a version-control message box is already showing, so two
	     // revisions in a row produce one dialog.
	     this.jockey.off("alertRevisionChange");
	     
	     this.jockey.on("alertRevisionChange", new JockeyHandler() {
	            @Override
	            public void doPerform(final Map<Object, Object> payload)
	            {
	           	 	try
		            {	
						// Receive the new version update version control data repository.
	            		final String message = (String)payload.get("key");
						final String feature = (String)payload.get("feature");
						
						VersionControlService.getVersionControlService(context).setVersionControl(AppHelper.checkNullOrEmpty(message), VersionControlUpdateType.Revision, AppHelper.checkNullOrEmpty(feature));
						
	                	if (feature != null && !feature.isEmpty() && currentWebviewFeature != null && !currentWebviewFeature.isEmpty())
	                	{
	                		if (currentWebviewFeature.equalsIgnoreCase(feature))
	                		{
	                			if (!MessageBox.getInstance().getIsShowVersionControlMessageBox())
	                			{
	                				// Check current webview before show messagebox if revision updated 
	                				if (ApplicationController.getInstance().getCurrentWebViewObject() == mWebView)
	                				{
		                				// Show messagebox when having revision version has updated,
				            			MessageBox.getInstance().alertWhenHavingFeatureChange(currentWebviewFeature);
	                				}
	                			}
	                		}
	                	}
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Calls setStableMajorVersion(false), resets button states through
	     // changeViewStateForStable, and then records the feature, trimmed, or an empty string
	     // when the payload has none.
	     this.jockey.off("versionIsStable");
	     
	     this.jockey.on("versionIsStable", new JockeyHandler() {
	            @Override
	            public void doPerform(final Map<Object, Object> payload)
	            {
	                try
	                {
	                	String feature = (String) payload.get("feature");
	                	
	                	VersionControlService.getVersionControlService(context).setStableMajorVersion(false);
	                	
	                	// Reset state for some button.
	                	changeViewStateForStable();
	                	
	                	VersionControlService.getVersionControlService(context).setStableFeatureVersionOnFeature(feature != null ? feature.trim() : "");
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // Builds an event map from the payload and passes it to EventCalendarService when
	     // calendar write permission is granted. Without that permission it only requests
	     // permission, so this event is dropped and the page must send it again.
	     this.jockey.off("addEventToCalendar");
	     
	     this.jockey.on("addEventToCalendar", new JockeyHandler() {
	            
	            @Override
	            public void doPerform(Map<Object, Object> payload) 
	            {
                   try
                   {
                	   String title = (String) payload.get("name");
                   	   String location = (String) payload.get("location");
                   	   String description = (String) payload.get("description");
                   	   Boolean isAllDayEvent = (Boolean) payload.get("isAllDayEvent");
                	   
                   	   // Both times stay 0 unless both startDateTime and endDateTime are present;
                   	   // one of them alone is ignored.
                   	   long startDateTime = 0;
                	   long endDateTime = 0;

                   	   if(payload.get("startDateTime") != null && payload.get("endDateTime") != null)
                   	   {
                   		   // JavaScript numbers arrive as Double and are cut to long, for example
                   		   // 1.9 becomes 1.
                   		   startDateTime = new Double((Double)payload.get("startDateTime")).longValue();
                   		   endDateTime = new Double((Double)payload.get("endDateTime")).longValue();
                   	   }
                   	   
                   	   Activity activity = ApplicationController.getInstance().currentActivity();
                   	   
                   	   if (MarshMallowPermission.getInstant(activity).checkPermissionForWriteCalendar())
                   	   {
		                   	HashMap<String, Comparable> eventInfo = new HashMap<String, Comparable>();
		                	
		                   	eventInfo.put("title",title);
		                   	eventInfo.put("location",location);
		                   	eventInfo.put("description",description);
		                   	eventInfo.put("startDateTime", startDateTime);
		                   	eventInfo.put("endDateTime", endDateTime);
		                   	// A missing isAllDayEvent counts as false.
		                   	eventInfo.put("allDay", isAllDayEvent == null ? false : isAllDayEvent.booleanValue());
		                   	            	         
		                	EventCalendarService.getEventCalendarService(WebViewFragment.this.context, ApplicationController.getInstance().currentActivity()).addEventToCalendar(eventInfo);
                   	   }
                   	   else
                   	   {
                   		   //No permission was granted, so the user has to do the request again & grant the right permission to use the feature.
                   		   MarshMallowPermission.getInstant(activity).requestPermissionForWriteCalendar();
                   	   }
                   }
                   catch(Exception e)
                   {
	                    if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
                   }
                }
	        });
	     
	     // Starts ShareOnFacebookActivity from the current activity with name, link, description
	     // and picture extras.
	     this.jockey.off("sharePushMessageToFacebook");
	     
	     this.jockey.on("sharePushMessageToFacebook", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	            	{
	            		String name = (String)payload.get("name");
	            		String link = (String)payload.get("link");
	            		String linkDescription = (String)payload.get("linkDescription");
	            		
	            		String domainUrlUnsecure = ResourceConfiguration.getResourceConfiguration(ApplicationController.getInstance()).getDomainUrlUnsecure();
	            		// The picture path is appended to the unsecured domain URL, so domain D
	            		// and path "/p.jpg" give "D/p.jpg". A missing picture entry yields D
	            		// followed by the text null, through string concatenation.
	            		String picture = domainUrlUnsecure + (String)payload.get("picture");
	            		
	            		Activity currentActivity = ApplicationController.getInstance().currentActivity(); 
	                	Intent shareOnFacebookIntent = new Intent(currentActivity, ShareOnFacebookActivity.class);
	                	
	                	shareOnFacebookIntent.putExtra("name", name);
	                	shareOnFacebookIntent.putExtra("link", link);
	                	shareOnFacebookIntent.putExtra("linkDescription", linkDescription);
	                	shareOnFacebookIntent.putExtra("picture", picture);
	                	
	                	currentActivity.startActivity(shareOnFacebookIntent);	                	
	            	}
	            	catch(Exception e)
	            	{
	            		if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	            	}
	            }
	        });
	     
	     // Rebuilds the document from the payload, looks up its saved path, and opens the file in
	     // MuPdfCustomActivity with ACTION_VIEW and a file Uri. When no file exists at that path,
	     // nothing happens.
	     this.jockey.off("openPDFDocument");
	     
	     this.jockey.on("openPDFDocument", new JockeyHandler() {
	            @Override
	            public void doPerform(final Map<Object, Object> payload)
	            {
	        	 	Document document = DocumentService.getDocumentService(WebViewFragment.this.context).createDocumentFromJockeyPayload(payload);
                 	String savedLocation = DocumentService.getDocumentService(WebViewFragment.this.context).getSavedDocumentPath(document);
                 	
                 	File file = new File(savedLocation);
                 	
                 	if(file.exists())
                 	{
	                 	Uri uri = Uri.fromFile(file);                 
	                 	
	                 	// Open pdf file in the app's internal viewer
	                 	Intent intent = new Intent(ApplicationController.getInstance().currentActivity(), MuPdfCustomActivity.class);
	                 	intent.setAction(Intent.ACTION_VIEW);
	                 	intent.setData(uri);
	                 		                 	
	                 	startActivity(intent);
                 	}
	            }
	        });
	     
	     // Downloads only when external storage permission is already granted; otherwise the event
	     // is ignored and no permission request is made.
	     this.jockey.off("downloadPDFDocument");
	     
	     this.jockey.on("downloadPDFDocument", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	            	try
	                {
	            		Activity currentActivity = ApplicationController.getInstance().currentActivity();
	        			if(MarshMallowPermission.getInstant(currentActivity).checkPermissionForExternalStorage())       	   
                   	    {
	            			// Set information for Document object.
	            			Document document = DocumentService.getDocumentService(WebViewFragment.this.context).createDocumentFromJockeyPayload(payload);
	            			downloadPDFDocument(document);
                   	    }
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     // The download is cancelled first. The confirmation dialog appears only in the completion
	     // callback, which carries the list the service returned.
	     this.jockey.off("cancelPDFDownloading");	     
	     
	     this.jockey.on("cancelPDFDownloading", new JockeyHandler(){
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	                try
	                {	
	            		final Document document = DocumentService.getDocumentService(WebViewFragment.this.context).createDocumentFromJockeyPayload(payload);

        				DocumentService.getDocumentService(WebViewFragment.this.context).cancelDownloadingDocument(document, new CompleteEventListener() {					

        					@Override
        					public void onCompleted(Object obj) 
        					{						
        						final DocumentList documentList = (DocumentList) obj;
        						
        						MessageBox.getInstance().OkCancel(
		    						// Title
		    						ApplicationController.getInstance().getString(R.string.cancel_download_title),
		    						// Message
		    						ApplicationController.getInstance().getString(R.string.cancel_download_message), 
		    						ApplicationController.getInstance().currentActivity(), 
		    						// Events
		    						new ButtonEventListener() 
		    						{							
		    							@Override
		    							public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) 
		    							{
		    								// The page receives the list returned by the cancel
		    								// only when this listener runs, after the dialog is
		    								// dismissed.
		    								dialog.dismiss();
		    								
		    								// After user click OK, we will update view in appropriate document object (GRP or Receipt)
		    				                updatePDFDocumentsViewState(documentList);
		    							}
		    						}
		    					);
        					}
        				});
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	     });
	     
	     // The page sends its own document list; the service returns a list with the local view
	     // states, and that list goes straight back to the page through
	     // updatePDFDocumentsViewState.
	     this.jockey.off("requestPDFDocumentsViewState");
	     
	     this.jockey.on("requestPDFDocumentsViewState", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload)
	            {
	                try
	                {
	                	DocumentList documentListFromServer = DocumentService.getDocumentService(WebViewFragment.this.context).createDocumentListFromJockeyPayload(payload);
	                	DocumentList documentList = DocumentService.getDocumentService(WebViewFragment.this.context).requestPDFDocumentsViewState(documentListFromServer);
	                	
	                	updatePDFDocumentsViewState(documentList);
	                }
	                catch(Exception e)
	                {
	                	if(Constants.ALLOW_TO_LOG)
		            	{
		            		Log.e(TAG, e.getMessage());
		            	}
	                }
	            }
	        });
	     
	     this.jockey.off("openFileDialog");
	     
	     this.jockey.on("openFileDialog", new JockeyHandler(){
	            @Override
	            public void doPerform(final Map<Object, Object> payload)
	            {
	            	// JavaScript numbers arrive as Double and are cut to int, so 800.0 becomes 800
	            	// and 0.75 becomes 0; an absent key gives 0. The values wait in the fields
	            	// until onActivityResult runs.
	            	fileId = payload.get("id") == null ? 0 : new Double((Double)payload.get("id")).intValue();
	            	maxWidth = payload.get("maxWidth") == null ? 0 : new Double((Double)payload.get("maxWidth")).intValue();
	            	maxHeight = payload.get("maxHeight") == null ? 0 : new Double((Double)payload.get("maxHeight")).intValue();
	            	quality = payload.get("quality") == null ? 0 : new Double((Double)payload.get("quality")).intValue();
	            	
            		// Create intent to pick an image
	                Intent intent = new Intent(Intent.ACTION_PICK);  
	                intent.setType("image/*");  
	                 
	                try
	                {  
	                	// Started from the fragment, so the result comes back to this fragment's
	                	// onActivityResult with FILE_SELECT_CODE.
	                	startActivityForResult(intent, FILE_SELECT_CODE);  
	                } 
	                catch (ActivityNotFoundException ex)
	                {  
	                	Toast.makeText(ApplicationController.getInstance().currentActivity(), 
	                				   "Please install a File Manager.",  
	                                   Toast.LENGTH_SHORT).show();  
	                }  
	            }
	        });
	     
	     this.jockey.off("showGlobalProgressHUD");
	     
	     this.jockey.on("showGlobalProgressHUD", new JockeyHandler() {
	            @Override
	            public void doPerform(Map<Object, Object> payload) 
	            {
                   // Shows the progress HUD on the current activity with an empty message;
                   // dismissGlobalProgressHUD hides it.
                   ApplicationController.getInstance().showProgressHUDWithMessageOnActivity(
                		 ApplicationController.getInstance().currentActivity(), "");
                }
	        });
	     
	     this.jockey.off("dismissGlobalProgressHUD");
	     
	     this.jockey.on("dismissGlobalProgressHUD", new JockeyHandler() {
		     	@Override
		     	public void doPerform(Map<Object, Object> payload) 
		     	{
		     		ApplicationController.getInstance().dismissProgressHUD();		     		
                }
	        });	
	     
	     // Register a event to handle 'disablePullDownToRefreshInCurrentWebView' on jockey.js
	     this.jockey.off("disablePullDownToRefreshInCurrentWebView");

	     this.jockey.on("disablePullDownToRefreshInCurrentWebView", new JockeyHandler() {
                @Override
                public void doPerform(Map<Object, Object> payload)
                {
                    // The flag is read by the touch listener from setupWebview, which keeps the
                    // layout disabled on each down touch. The null check covers an event that
                    // arrives before the view exists.
                    isEnablePullDownToRefresh = false;

                	// Disable pull to refresh
                	if (mPullToRefreshLayout != null)
						mPullToRefreshLayout.setEnabled(false);
                }
	        });

	     // Register a event to handle 'enablePullDownToRefreshInCurrentWebView' on jockey.js
	     this.jockey.off("enablePullDownToRefreshInCurrentWebView");	     

	     this.jockey.on("enablePullDownToRefreshInCurrentWebView", new JockeyHandler() {
                @Override
                public void doPerform(Map<Object, Object> payload)
                {
                	// Re-enables the layout at once, and the touch listener stops disabling it
                	// because the flag is now true.
                	isEnablePullDownToRefresh = true;

                	// Enable pull to refresh
            		if (mPullToRefreshLayout != null)
						mPullToRefreshLayout.setEnabled(true);
                }
	        });	
	     
         // Register a event to handle 'LeaveShop' on jockey.js
	     this.jockey.off("LeaveShop");	
	     
	     // Expects the current activity to be a TabViewsActivity, since it is cast without a
	     // check. It updates the tabs for leaving the shop, then reloads this web view; a null
	     // current activity makes it do nothing.
	     this.jockey.on("LeaveShop", new JockeyHandler() {
                @Override
                public void doPerform(Map<Object, Object> payload)
                {
                	Activity currentActivity = ApplicationController.getInstance().currentActivity();					
					if (currentActivity != null)
					{
						((TabViewsActivity) currentActivity).setScreenAfterLeaveShop();
						refreshWebview();
					}
                }
	        });	
	}
	
	/**
	 * Posts the send to the current activity's UI thread because jockey.send drives the web view,
	 * and callers such as download callbacks may run on other threads. Only the documents inside
	 * the list are sent, and the current activity must be non-null.
	 */
	public void updatePDFDocumentsViewState(final DocumentList documentList)
	{
		// Call in UI thread
		ApplicationController.getInstance().currentActivity().runOnUiThread(new Runnable() 
		{					
			@Override
			public void run()
			{
				jockey.send("updatePDFDocumentsViewState", mWebView, documentList.getDocuments());
			}
		});
	}

	/**
	 * Packs the id and Base64 text as strings, so id 5 becomes "5", and sends them as
	 * selectedFileBase64 on the UI thread. Nothing is sent when the id is 0 or the text is empty,
	 * so the page gets no reply in those cases.
	 */
	private void jockeySendFileBase64(final long id, final String fileEncodeBase64)
	{
		
		final HashMap<String,String> hmFileEncode = new HashMap<String, String>();
		
		hmFileEncode.put("id", String.valueOf(id));
		hmFileEncode.put("fileBase64", String.valueOf(fileEncodeBase64)); 
		
		if(id != 0 && !fileEncodeBase64.isEmpty())
		{
			ApplicationController.getInstance().currentActivity().runOnUiThread(new Runnable()
	        {
				@Override
	            public void run()
	            { 
					jockey.send("selectedFileBase64", mWebView, hmFileEncode);
	            }
	        });
		}
	}
	
	/**
	 * With network access, it downloads when the number of running downloads is below the
	 * configured maximum. For example, with a maximum of 3, two running downloads start a new one,
	 * while three running, or a missing configuration, show the busy state and the limit dialog.
	 * Without network access, it shows a Try Again dialog that repeats the same checks.
	 */
	private void downloadPDFDocument(final Document document)
	{
		FileDownloaderHttpClient fileDownloaderHttpClient = FileDownloaderHttpClient.getFileDownloaderHttpClient(context);
		final GlobalConfigurationService globalConfigurationService = GlobalConfigurationService.getGlobalConfigurationService(context);
		final DocumentFeatureConfiguration documentFeatureConfiguration = globalConfigurationService.getDocumentFeatureConfiguration();
		// Read once, here; the Try Again path compares this same value later instead of reading a
		// new count.
		final int numberOfDownloadingInChunk = fileDownloaderHttpClient.getNumberOfDownloadingInChunk();
		
		// Check if network available.
    	if (ServiceUtil.haveNetworkConnectivity(ApplicationController.getInstance().getContext()))
		{
    		// Check if download >= max download.
    		if(documentFeatureConfiguration != null && (numberOfDownloadingInChunk < documentFeatureConfiguration.maximumNumberOfDownloadOperations))
    		{
    			// The completion result carries the new states, which are pushed to the page.
    			DocumentService.getDocumentService(context).downloadPDFDocuments(document, new CompleteEventListener() {					
					@Override
					public void onCompleted(Object obj) 
					{						
						final DocumentList documentList = (DocumentList) obj;
	    				
    					updatePDFDocumentsViewState(documentList);
    				}
				});
    		}
    		else
    		{
    			// Display document view state is busy downloading (ALL)
    			DocumentList documentList = DocumentService.getDocumentService(context).handleBusyDownloadingDocument(document);
			
    			// The page is updated before the dialog is shown, so the busy state is already
    			// visible behind it.
    			updatePDFDocumentsViewState(documentList);

				// Show messagebox 'You have reached the download limit. Try again later!'
				MessageBox.getInstance().Ok(
					// Title
					context.getString(R.string.busy_downloading_title),
					// Message
					context.getString(R.string.busy_downloading_message), 
					ApplicationController.getInstance().currentActivity(), 
					// Events
					new ButtonEventListener() 
					{							
						@Override
						public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) 
						{
							dialog.cancel();
						}
					}
				);
    		}		
		}
		else
		{
			// If no internet connection, show a alert box with 2 button(Settings/Try Again)
			MessageBox.getInstance().TryAgain(
				// Title
				ApplicationController.getInstance().getString(R.string.error_title),
				// Message
				ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection), 
				ApplicationController.getInstance().currentActivity(), 
				// Events
				new ButtonEventListener() 
				{							
					// Runs when Try Again is pressed. It checks connectivity again; if it is back,
					// it closes the dialog and repeats the limit check above, and if it is still
					// missing, it builds a new dialog from the same builder and shows it so the
					// user can retry.
					@Override
					public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) 
					{
						// On "Try Again" Button Clicked.
						if (ServiceUtil.haveNetworkConnectivity(ApplicationController.getInstance().getContext()))
			            {
			                // User has a network connection, close dialog.
			                dialog.cancel();
			                
			                // Check if download >= max download.
			        		if(documentFeatureConfiguration != null && (numberOfDownloadingInChunk < documentFeatureConfiguration.maximumNumberOfDownloadOperations))
			        		{	
			        			DocumentService.getDocumentService(context).downloadPDFDocuments(document, new CompleteEventListener() {					
									@Override
									public void onCompleted(Object obj) 
									{						
										final DocumentList documentList = (DocumentList) obj;
					    				
				    					updatePDFDocumentsViewState(documentList);
				    				}
								});
			        		}
			        		else
			        		{
			        			// Display document view state is busy downloading (ALL)
				    			DocumentList documentList = DocumentService.getDocumentService(context).handleBusyDownloadingDocument(document);
							
				    			updatePDFDocumentsViewState(documentList);

								// Show messagebox 'You have reached the download limit. Try again later!'
								MessageBox.getInstance().Ok(
									// Title
									context.getString(R.string.busy_downloading_title),
									// Message
									context.getString(R.string.busy_downloading_message), 
									ApplicationController.getInstance().currentActivity(), 
									// Events
									new ButtonEventListener() 
									{							
										@Override
										public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) 
										{
											dialog.cancel();
										}
									}
								);
			        		}
			            }
			            else
			            {
			                // Show message box again.
			            	AlertDialog alert = builder.create();
			            	alert.show();
			            }
					}
				}
			);		
		}	
	}
}
