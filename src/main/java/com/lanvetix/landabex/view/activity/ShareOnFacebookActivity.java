/*
 * Shares a link with a name, description and picture to Facebook, and closes once the share ends.
 * onCreate reads these values from the launch extras, or from the saved state after recreation,
 * then asks performPublish to run a POST_STATUS_UPDATE action. If the native share dialog is
 * available it is shown at once. Otherwise the active session is opened first, and the session
 * callback runs the pending action when the session opens or its token updates. Every lifecycle
 * call and every activity result is forwarded to the UiLifecycleHelper, which passes share results
 * to dialogCallback.
 */
package com.lanvetix.landabex.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.util.AppHelper;

public class ShareOnFacebookActivity extends FragmentActivity {
	private static final String PERMISSION = "publish_actions";

	private String shareDialogName;
	private String shareDialogLink;
	private String shareDialogLinkDescription;
	private String shareDialogPicture;
	
	/**
	 * Bundle key under which the pending action's enum name is saved and restored.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
	/**
	 * These are the key and the value looked up in the share dialog's error data. An error type
	 * equal to this value, ignoring case, gets no toast.
	 */
	private final String DIALOG_CALLBACK_ERROR_TYPE_KEY = "com.facebook.platform.status.ERROR_TYPE";
	private final String DIALOG_CALLBACK_ERROR_TYPE_USER_CANCELED = "UserCanceled";

	/**
	 * Starts as NONE. It is set just before an action is handled, and cleared again by
	 * handlePendingAction or after a refused login.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private UiLifecycleHelper uiHelper;
	
	private boolean canPresentShareDialog;

	private enum PendingAction 
	{
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	/**
	 * Lets the anonymous callbacks below reach this activity to show toasts and finish it.
	 */
	final FragmentActivity currentContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppHelper.generateKeyHashForFacebookSDK();

		// The helper is given the session callback, so session changes reach onSessionStateChange
		// and the code below.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) 
		{
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			// onSaveInstanceState always writes this key, so valueOf receives the name of a real
			// constant.
			pendingAction = PendingAction.valueOf(name);
			
			shareDialogName = savedInstanceState.getString("name");
			shareDialogLink = savedInstanceState.getString("link");
		    shareDialogLinkDescription = savedInstanceState.getString("linkDescription");
		    shareDialogPicture = savedInstanceState.getString("picture");
			
		} 
		else
		{
			Bundle arguments = this.getIntent().getExtras();
		    shareDialogName = arguments.getString("name"); 
		    shareDialogLink = arguments.getString("link");
		    shareDialogLinkDescription = arguments.getString("linkDescription");
		    shareDialogPicture = arguments.getString("picture");
		}
		
		// Decides the route for the whole screen: true shows the native share dialog with no
		// session, and false goes through the active session first.
		canPresentShareDialog = FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		
		setContentView(R.layout.share_on_facebook);
		
		// Sharing starts as soon as the screen is created, with no user input.
		performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);

		//save values like name or description, so if screen is rotate, do not lose values! --- Also the pending action
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
		outState.putString("name", shareDialogName);
		outState.putString("link", shareDialogLink);
		outState.putString("linkDescription", shareDialogLinkDescription);
		outState.putString("picture", shareDialogPicture);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passing dialogCallback here is how the share dialog's result reaches onComplete or
	    // onError.
	    uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	/**
	 * session state change
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			onSessionStateChange(session, state, exception);
			
			 // Once the session is open, the publish is tried again. On this route
			 // canPresentShareDialog is false, so handlePendingAction ends in postStatusUpdate,
			 // which finishes the activity.
			 if(session.isOpened() && state == SessionState.OPENED) 
			 {
			     performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
			 }
		}
	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) 
	{
		// An action that was waiting on a cancelled or refused login is dropped, so a later token
		// update does not run it.
		if (pendingAction != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) 
		{
			new AlertDialog.Builder(this).setTitle("cancelled").setMessage("permission_not_granted").setPositiveButton(R.string.ok, null).show();
			pendingAction = PendingAction.NONE;
		} 
		else if (state == SessionState.OPENED_TOKEN_UPDATED) 
		{
			// A token update runs whatever action is still pending; if none is set, nothing
			// happens.
			handlePendingAction();
		}

	}

	private void handlePendingAction() 
	{
		// The action is copied and the field cleared first, so each request runs at most once,
		// even if this method is reached again from a callback.
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) 
		{
			case POST_STATUS_UPDATE:
				postStatusUpdate();
				break;
			default:
				break;
		}
	}
	

	private FacebookDialog.ShareDialogBuilder createShareDialogBuilderForLink() 
	{
	    return new FacebookDialog.ShareDialogBuilder(this)
	            .setName(shareDialogName)
	            .setDescription(shareDialogLinkDescription)
	            .setLink(shareDialogLink)
	            .setPicture(shareDialogPicture);
	}

	private void postStatusUpdate() 
	{
		// Without the native dialog there is nothing to show here, so the activity just closes.
		if (canPresentShareDialog) 
		{
		    FacebookDialog shareDialog = createShareDialogBuilderForLink().build();
		    // The pending call is registered with the helper so the result arriving in
		    // onActivityResult can be matched and passed to dialogCallback.
		    uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			finish();
		}
	}
	
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() 
	{
	    @Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) 
	    {
	    	String action = data.getString(DIALOG_CALLBACK_ERROR_TYPE_KEY);
	        // Example: an error type of "usercanceled" matches the constant when case is ignored,
	        // so only the log line is written. A missing error type also gives no toast.
	        if(action != null && !DIALOG_CALLBACK_ERROR_TYPE_USER_CANCELED.equalsIgnoreCase(action))
	        {
	        	Toast.makeText(currentContext.getApplicationContext(), R.string.facebook_unhandle_error, Toast.LENGTH_SHORT).show();
	        }
	        
	        Log.d("Facebook", String.format("Error: %s", error.toString()));
	        
	        // Both error and success close the activity, which ends the share flow.
	        currentContext.finish();
	        
	    }
	    
	    @Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
	    {
	        Toast.makeText(currentContext.getApplicationContext(), R.string.facebook_sharing_successfully, Toast.LENGTH_SHORT).show();
	        
	        Log.d("Facebook", "Success!");
	        
	        currentContext.finish();
	    }
	};
	
	private void publishFeedDialog() 
	{
	    Bundle params = new Bundle();
	    params.putString("name", shareDialogName);
	    params.putString("caption", "");
	    params.putString("description", shareDialogLinkDescription);
	    params.putString("link", shareDialogLink);
	    params.putString("picture", "");
	    
	    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(currentContext, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values, FacebookException error) {
	            if (error == null) {
	                // When the story is posted, echo the success
	                // and the post Id.
	                final String postId = values.getString("post_id");
	                if (postId != null) {
	                    Toast.makeText(currentContext,
	                        "Posted story, id: "+postId,
	                        Toast.LENGTH_SHORT).show();
	                } else {
	                    // User clicked the Cancel button
	                    Toast.makeText(currentContext.getApplicationContext(), 
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	                }
	            } else if (error instanceof FacebookOperationCanceledException) {
	                // User clicked the "x" button
	                Toast.makeText(currentContext.getApplicationContext(), 
	                    "Publish cancelled", 
	                    Toast.LENGTH_SHORT).show();
	            } else {
	                // Generic, ex: network error
	                Toast.makeText(currentContext.getApplicationContext(), 
	                    "Error posting story", 
	                    Toast.LENGTH_SHORT).show();
	            }
	        }

	    }).build();
	    feedDialog.show();
	}


	/**
	 * With allowNoSession true, the action runs at once. Otherwise it needs an active session: if
	 * that session is not yet open, it is opened for read and the action waits for the session
	 * callback. With no active session, nothing happens.
	 */
	private void performPublish(PendingAction action, boolean allowNoSession) {
		if(allowNoSession) {
			pendingAction = action;
			handlePendingAction();
		} else {
			Session session = Session.getActiveSession();
			if (session != null) {
				pendingAction = action;
				if(!session.isOpened())
				{
					session.openForRead(new Session.OpenRequest(this));
				} else {
					handlePendingAction();
				}
			}
		}
	}
}
