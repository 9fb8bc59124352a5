/*
 * Tracks which app-wide or per-feature updates the server has announced, in a VersionControl
 * object kept by VersionControlRepository in the "landaBexObjectStorage" preferences. Every
 * mutator follows the same pattern: load through getVersionControl, change flags, then save the
 * whole object back. Update notices arrive either as response headers (Major-Update, Minor-Update
 * or Revision-Update, with Feature naming the feature) or as explicit calls with a
 * VersionControlUpdateType. A full refresh clears all per-feature flags, fetches the server's list
 * and replaces the stored object with the parsed response; a 405 from that fetch records the
 * headers before the listener hears about it.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.VersionControlRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.versioncontrol.FeatureUpdateVersionControl;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;
import com.lanvetix.landabex.model.versioncontrol.VersionControlUpdateType;
import com.lanvetix.landabex.service.builder.VersionConfigurationBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.ServiceUtil;

import java.util.HashMap;

import org.apache.http.Header;

public class VersionControlService 
{
	private final String TAG = "VersionControlService"; 
	private Context context;
    private ComplexPreferences complexPrefenreces = null;
    private VersionControlRepository versionControlRepository;
	private LandaBexApiHttpClient landaBexApiHttpClient;
    
    /**
     * Shared instance created lazily by getVersionControlService; later Context arguments are
     * ignored once it exists.
     */
    private static VersionControlService versionControlService;
    
	private VersionControlService(Context context) 
	{
		this.context = context;
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		versionControlRepository = VersionControlRepository.getVersionControlRepository(complexPrefenreces);
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
	}
	
	public static VersionControlService getVersionControlService(Context context)
	{
        if (versionControlService == null)
        	versionControlService = new VersionControlService(context);
        
        return versionControlService;
	}

	public VersionControl getVersionControl()
	{
		VersionControl versionControl = null;
		versionControl = versionControlRepository.getVersionControl();
		
		// This method never returns null: an empty repository yields a new default VersionControl,
		// so callers can set fields and save without a check.
		if(versionControl == null)
			versionControl = new VersionControl();
		
		return versionControl;
	}
	
	public FeatureUpdateVersionControl getFeatureUpdateVersionControl(VersionControl versionControl, final String feature)
	{
		FeatureUpdateVersionControl  featureUpdateVersionControl = null;
		// A null VersionControl gives null instead of throwing.
		if(versionControl != null)	
			featureUpdateVersionControl = versionControl.getFeatureUpdateVersionControl(feature);
		
		return featureUpdateVersionControl;
	}
	
	public boolean setVersionControl(Header[] headerValues)
	{
		try
		{
			if(headerValues != null )
			{
				HashMap<?, ?> headers = ServiceUtil.getHeaderHashMap(headerValues); 
					 
				
				// Only the first matching header is applied, checked in the order Major, Minor,
				// Revision; a response carrying both Major-Update and Minor-Update records just
				// the major one.
				if(headers.get("Major-Update") != null)
				{
					VersionControl versionControl = getVersionControl();
					// A major notice sets the flag and keeps the header text as the message,
					// leaving per-feature flags unchanged.
					versionControl.setHasMajorUpdate(true);
					versionControl.setMessageVersion((String)headers.get("Major-Update"));
					versionControlRepository.saveVersionControl(versionControl);
					// True tells the caller a notice was recorded; false means null headers, no
					// known header, or an exception.
					return true;
				}
				else if(headers.get("Minor-Update") != null)
				{
					String feature = (String)headers.get("Feature");					
					VersionControl versionControl = getVersionControl();
					// The Feature header names which feature gets the minor flag, and any pending
					// major flag is cleared.
					versionControl.setHasMinorFeatureUpdateOnFeature(feature, (String)headers.get("Minor-Update"));
					versionControl.setHasMajorUpdate(false);
					versionControlRepository.saveVersionControl(versionControl);
					return true;
				}
				else if(headers.get("Revision-Update") != null)
				{
					String feature = (String)headers.get("Feature");					
					VersionControl versionControl = getVersionControl();
					versionControl.setHasRevisionFeatureUpdateOnFeature(feature, (String)headers.get("Revision-Update"));
					versionControl.setHasMajorUpdate(false);
					versionControlRepository.saveVersionControl(versionControl);
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions, such as a header value that is not a String failing its cast, are logged
			// and reported, and the method then falls through to return false.
			ex.printStackTrace();
			Crashlytics.logException(ex);	
		}
		
		return false;			
	}
	
	public void clearVersionControlByFeatureType(String featureType)
	{
		VersionControl versionControl = getVersionControl();		
		// The major flag is cleared every time; per-feature flags change only when a non-empty
		// feature type is given, so null or "" leaves every feature as it is.
		versionControl.setHasMajorUpdate(false);
		
		if(featureType != null && !featureType.isEmpty())
			versionControl.setStableFeatureVersionOnFeature(featureType);
		
		versionControlRepository.saveVersionControl(versionControl);
	}
	
	public void setVersionControl(String messageVersion, VersionControlUpdateType type, String feature)
	{
		try
		{
			// Same outcomes as the header-driven overload, chosen by type instead of by header
			// name; Minor and Revision need a non-empty feature, otherwise nothing is saved.
			if(type == VersionControlUpdateType.Major)
			{
				VersionControl versionControl = getVersionControl();
				versionControl.setHasMajorUpdate(true);
				versionControl.setMessageVersion(messageVersion);
				versionControlRepository.saveVersionControl(versionControl);
			}
			else if(type == VersionControlUpdateType.Minor && !feature.isEmpty())
			{
				VersionControl versionControl = getVersionControl();
				versionControl.setHasMinorFeatureUpdateOnFeature(feature, messageVersion);
				versionControl.setHasMajorUpdate(false);
				versionControlRepository.saveVersionControl(versionControl);
			}
			else if(type == VersionControlUpdateType.Revision && !feature.isEmpty())
			{
				VersionControl versionControl = getVersionControl();
				versionControl.setHasRevisionFeatureUpdateOnFeature(feature, messageVersion);
				versionControl.setHasMajorUpdate(false);
				versionControlRepository.saveVersionControl(versionControl);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Crashlytics.logException(ex);	
		}
	}
	
	public void setStableMajorVersion(boolean hasMajorUpdate)
	{
		VersionControl versionControl = getVersionControl();
		// Writes whatever value is passed, so true also marks a major update and false clears one.
		versionControl.setHasMajorUpdate(hasMajorUpdate);
		versionControlRepository.saveVersionControl(versionControl);
	}
	
	public void setStableFeatureVersionOnFeature(String feature)
	{
		VersionControl versionControl = getVersionControl();		
		versionControl.setStableFeatureVersionOnFeature(feature);
		versionControlRepository.saveVersionControl(versionControl);
	}
	
	public void buildInitialVersionControlFromMenuJson(String menuStructureJson)
	{
		// Replaces the stored object outright with the builder's result, so flags set earlier do
		// not carry over.
		VersionControl versionControl =  VersionConfigurationBuilder.buildInitialVersionControlFromMenuJson(menuStructureJson);
		versionControlRepository.saveVersionControl(versionControl);
	}
	
	public void buildAllFeatureVersionControlFromResponseJson(String responeseJson)
	{
		VersionControl versionControl =  VersionConfigurationBuilder.buildAllFeatureVersionUpdateFromResponseJson(responeseJson);
		versionControlRepository.saveVersionControl(versionControl);
	}
	
	public void clearAllFeatureVersions()
	{
		VersionControl versionControl = getVersionControl();
		
		// Only the minor and revision flags are reset; the major flag and the list of features
		// stay as they are.
		for (FeatureUpdateVersionControl existfeatureUpdateVersionControl : versionControl.featureUpdateVersionControls) 
		{
			existfeatureUpdateVersionControl.hasMinorUpdate = false;
			existfeatureUpdateVersionControl.hasRevisionUpdate = false;
		}
		
		versionControlRepository.saveVersionControl(versionControl);
	}
	
	public void getAllFeatureUpdatesForCurrentMobileAppVersionService(final ICompleteEventListener listener)
	{
		// Flags are cleared before the request, so if it fails every feature reads as having no
		// minor or revision update until a later call succeeds.
		clearAllFeatureVersions();
		
		landaBexApiHttpClient.getAsync("/FeatureApi/GetAllFeatureUpdatesForCurrentMobileAppVersion", null, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse)
			{
				try
				{
					String response = new String(byteReponse);
					
					if (Constants.ALLOW_TO_LOG)
						Log.i(TAG, response);
					
					// On success the parsed list replaces the stored object entirely, including
					// the flags just cleared.
					buildAllFeatureVersionControlFromResponseJson(response);
					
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
					// Records the update notice from the headers before onUpdateVersion, so a
					// listener that reads getVersionControl already sees the new state.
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
}
