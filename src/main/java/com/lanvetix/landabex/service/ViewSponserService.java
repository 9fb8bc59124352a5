/*
 * Fetches sponsor data from the API, stores it through ViewSponsorRepository in the shared
 * "landaBexObjectStorage" preferences, and passes the response headers to VersionControlService so
 * update notices are recorded from this call as well. getViewSponsor never returns null, putting
 * an empty Sponsor in place of a missing one. A separate in-memory flag records whether the
 * sponsor view has been shown during this process.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.ViewSponsorRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.sponser.Sponsor;
import com.lanvetix.landabex.service.builder.ViewSponsorBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.ServiceUtil;

import org.apache.http.Header;

public class ViewSponserService 
{
	private final String TAG = "ViewSponserService"; 
	private Context context;
	private LandaBexApiHttpClient landaBexApiHttpClient;
    private ComplexPreferences complexPrefenreces = null;
    private ViewSponsorRepository viewSponsorRepository;
    /**
     * Shared VersionControlService singleton, fetched in the constructor; it records update
     * headers from both successful and 405 responses.
     */
    private VersionControlService versionControlService;
    
    private static ViewSponserService viewSponserService;
    
    /**
     * Held only in memory on the singleton, so it starts as false in each new process and is never
     * written to preferences.
     */
    private boolean hasSponsorViewShown = false;
    
	private ViewSponserService(Context context) 
	{
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		viewSponsorRepository = ViewSponsorRepository.getViewSponsorRepository(complexPrefenreces);
		versionControlService = VersionControlService.getVersionControlService(context);
	}
	
	public static ViewSponserService getViewSponserService(Context context)
	{
        if (viewSponserService == null)
        	viewSponserService = new ViewSponserService(context);
        
        return viewSponserService;
	}

	public void getViewSponsorConfigurationService(final ICompleteEventListener listener)
	{
		landaBexApiHttpClient.getAsync("/BusinessApi/GetSponsorData", null, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse)
			{
				try
				{
					String response = new String(byteReponse);
					
					if (Constants.ALLOW_TO_LOG)
						Log.i(TAG, response);
					
					Sponsor viewSponser = ViewSponsorBuilder.getViewSponsorFromJSON(response);
					
					// A null parse result keeps the sponsor stored earlier.
					if(viewSponser != null)
						viewSponsorRepository.saveViewSponsor(viewSponser);
					
					// Runs after the save and before onCompleted; if it throws, onFailure is
					// called even though the sponsor has already been saved.
					ServiceUtil.setVersionControlAfterCallService(headers, versionControlService);
					
					if(listener != null)
						listener.onCompleted();
				}
				catch (Exception ex1)
				{
					Log.e(TAG, ex1.getMessage(), ex1);
					Crashlytics.logException(ex1);
					
					if(listener != null)
						listener.onFailure(ex1);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable throwable)
			{
				Crashlytics.logException(throwable);
				
				if (Constants.ALLOW_TO_LOG)
					Log.e(TAG, throwable.getMessage(), throwable);
				
				// 405 signals that the app version must be updated
				if(statusCode == ExceptionConstants.HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED)
				{
					// Stores the update notice before telling the listener, so a listener reading
					// the version state sees the new values.
					versionControlService.setVersionControl(headers);
					
					if(listener != null)
						listener.onUpdateVersion(headers);
				}
				else
				{
					if(listener != null)
						listener.onFailure(throwable);
				}
				
			}				
		});
		
	}
	
	public Sponsor getViewSponsor()
	{
		Sponsor viewSponsor = null;
		
		viewSponsor =viewSponsorRepository.getViewSponsor();
		
		// When nothing is stored the caller gets an empty Sponsor rather than null.
		if(viewSponsor == null)
			viewSponsor = new Sponsor();
		
		return viewSponsor;
	}

	public void setSponsorViewHasShown(boolean hasSponsorViewShown) 
	{
		this.hasSponsorViewShown = hasSponsorViewShown;
	}
	
	public boolean hasSponsorViewShown() 
	{
		return hasSponsorViewShown;
	}
}
