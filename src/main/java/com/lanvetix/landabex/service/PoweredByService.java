/*
 * Reads and writes one PoweredBy object through PoweredByRepository and fetches a new one with an
 * asynchronous GET whose outcome reaches the caller only through ICompleteEventListener callbacks.
 * Each read goes back to the repository, so a change made to a returned object lasts only once it
 * is saved again; setShowedPoweredBy therefore loads, flags and saves, in that order.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.PoweredByRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.poweredby.PoweredBy;
import com.lanvetix.landabex.service.builder.PoweredByBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;

import org.apache.http.Header;

/**
 * Singleton that keeps the PoweredBy configuration in the "landaBexObjectStorage" preferences and
 * refreshes it from the API.
 */
public class PoweredByService 
{
	private final String TAG = "PoweredByService"; 
	private Context context;
	private LandaBexApiHttpClient landaBexApiHttpClient;
    private ComplexPreferences complexPrefenreces = null;
    private PoweredByRepository poweredByRepository;
    
    /**
     * Shared instance created lazily by getPoweredByService; the Context of the first caller is
     * the one kept, and Context arguments on later calls are ignored.
     */
    private static PoweredByService poweredByService;
    
	private PoweredByService(Context context) 
	{
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		poweredByRepository = PoweredByRepository.getPoweredByRepository(complexPrefenreces);
	}
	
	public static PoweredByService getPoweredByService(Context context)
	{
        if (poweredByService == null)
        {
            poweredByService = new PoweredByService(context);
        }
        return poweredByService;
	}

	public PoweredBy getPoweredBy()
	{
		return poweredByRepository.getPoweredBy();
	}
	
	public void savePoweredBy(PoweredBy poweredBy)
	{
		// A null value is dropped, so the configuration already stored stays in place.
		if(poweredBy != null)
			poweredByRepository.savePoweredBy(poweredBy);
	}
	
	public void setShowedPoweredBy()
	{
		// Read-modify-write: without the save below, the shown flag would be lost on the next read
		// from the repository.
		PoweredBy poweredBy = poweredByService.getPoweredBy();
		
		// When nothing is stored yet there is nothing to mark, and no empty configuration is
		// created.
		if(poweredBy != null)
		{
			poweredBy.setShowed(true);
			poweredByService.savePoweredBy(poweredBy);
		}	
	}
	
	/**
	 * On success the response replaces the stored configuration before onCompleted fires. Parse or
	 * save errors are logged and reach the listener as onFailure.
	 */
	public void getPoweredByConfigurationService(final ICompleteEventListener listener)
	{
		landaBexApiHttpClient.getAsync("/FeatureApi/GetPoweredByConfigurationForMobileApp", null, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse)
			{
				try
				{
					// Decoded with the platform default charset.
					String response = new String(byteReponse);
					
					if (Constants.ALLOW_TO_LOG)
						Log.i(TAG, response);
					
					// The builder's result goes straight to the repository, so the null filter in
					// savePoweredBy does not apply on this path.
					PoweredBy poweredBy = PoweredByBuilder.getPowerByFromJson(response);
					poweredByRepository.savePoweredBy(poweredBy);
					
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
				// Every HTTP failure is sent to Crashlytics whatever the logging switch says; only
				// the Log call depends on Constants.ALLOW_TO_LOG.
				Crashlytics.logException(throwable);
				
				if (Constants.ALLOW_TO_LOG)
					Log.e(TAG, throwable.getMessage(), throwable);
				
				// 405 signals that the app version must be updated
				if(statusCode == ExceptionConstants.HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED)
				{
					// The response headers are handed on untouched so the listener can read the
					// update details from them; no version state is stored here.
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
	
}
