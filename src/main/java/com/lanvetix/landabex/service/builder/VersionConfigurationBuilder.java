/*
 * Turns JSON into VersionControl objects, each holding a list with one FeatureUpdateVersionControl
 * per JSON entry. The menu path walks tabBarSettings and then popOverMenuSettings, marking entries
 * whose className is outside a fixed supported set as "Unimplemented" with a minor update. The
 * response path copies each entry's Feature name and its Minor-Update or Revision-Update flag. If
 * the top-level JSON cannot be parsed, both public methods log the error to Log and Crashlytics
 * and return a freshly constructed VersionControl rather than a partial one.
 */
package com.lanvetix.landabex.service.builder;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvetix.landabex.model.versioncontrol.FeatureUpdateVersionControl;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionConfigurationBuilder {
	
	private final static String TAG = "VersionConfigurationBuilder";

	/**
	 * Both arrays are required; if either key is missing, getJSONArray throws and the caller gets
	 * the default VersionControl created above.
	 */
	public static VersionControl buildInitialVersionControlFromMenuJson(String menuStructureJson){
		VersionControl versionControl = new VersionControl();
		try{
			JSONObject menuStructureJsonObject = new JSONObject(menuStructureJson);
			JSONArray tabBarSettings = menuStructureJsonObject.getJSONArray("tabBarSettings");
			JSONArray popOverMenuSettings = menuStructureJsonObject.getJSONArray("popOverMenuSettings");
			versionControl = buildVersionControlControlFromMenuJson(tabBarSettings, popOverMenuSettings);
		}catch(JSONException e){
			Log.e(TAG, "error at: buildInitialVersionControlFromMenuJson", e);
			Crashlytics.logException(e);
		}		
		return versionControl;
	}
	
	/**
	 * A missing key yields an empty string instead of a JSONException, so absent optional fields
	 * never abort the loop.
	 */
	private static String getString(JSONObject jsonObject, String key) throws JSONException{
		return jsonObject.has(key) ? jsonObject.getString(key) : "";
	}
	
	/* If the className that can use to identifier an feature is not for current version, will be consider as Unimplemented feature.
	 * */
	private static VersionControl buildVersionControlControlFromMenuJson(JSONArray tabBarSettings, JSONArray popOverMenuSettings) throws JSONException{
		VersionControl versionControl = new VersionControl();
		// Tab bar entries are added first and popover entries after them, each in array order, so
		// a list index maps back to its source position.
		List<FeatureUpdateVersionControl> listFeatureUpdateVersionControl = new ArrayList<FeatureUpdateVersionControl>();	
		
		for(int i = 0; i < tabBarSettings.length(); i++){
			JSONObject tabBarSetting = tabBarSettings.getJSONObject(i);
			// A missing className becomes "", which matches none of the supported names, so the
			// entry is treated as Unimplemented.
			String className = getString(tabBarSetting, "className");
			FeatureUpdateVersionControl featureUpdateVersionControl = new FeatureUpdateVersionControl();
			//App now only support: "AMWebViewController", "AMLocationFinderViewController", "AMPDFReaderViewController","AMRawWebViewController"
			if(!className.contentEquals("AMWebViewController") && !className.contentEquals("AMLocationFinderViewController") 
					&& !className.contentEquals("AMPDFReaderViewController") && !className.contentEquals("AMRawWebViewController")){
				featureUpdateVersionControl.featureType = "Unimplemented";
				featureUpdateVersionControl.hasMinorUpdate = true;							
			}else{
				// When "feature" is absent or empty, featureType keeps whatever default
				// FeatureUpdateVersionControl gives it.
				if(getString(tabBarSetting, "feature") != null && !getString(tabBarSetting, "feature").isEmpty()){
					featureUpdateVersionControl.featureType = getString(tabBarSetting, "feature");
				}
				featureUpdateVersionControl.hasMinorUpdate = false;
			}
			// Menu-derived entries never carry a revision update; only the response path can set
			// it.
			featureUpdateVersionControl.hasRevisionUpdate = false;
			
			listFeatureUpdateVersionControl.add(featureUpdateVersionControl);	
		}
					
		// The popover menu accepts a different, smaller set of class names than the tab bar.
		for(int i = 0; i < popOverMenuSettings.length(); i++){
			JSONObject popoverMenuSetting = popOverMenuSettings.getJSONObject(i);
			String className = getString(popoverMenuSetting, "className");
			FeatureUpdateVersionControl featureUpdateVersionControl = new FeatureUpdateVersionControl();
			//App now only support: "AMWebViewController", "UIButton" for popover menu
			if(!className.contentEquals("AMWebViewController") && !className.contentEquals("UIButton")){
				featureUpdateVersionControl.featureType = "Unimplemented";	
				featureUpdateVersionControl.hasMinorUpdate = true;
			}else{
				if(getString(popoverMenuSetting, "feature") != null && !getString(popoverMenuSetting, "feature").isEmpty()){
					featureUpdateVersionControl.featureType = getString(popoverMenuSetting, "feature");
				}
				featureUpdateVersionControl.hasMinorUpdate = false;
			}
			featureUpdateVersionControl.hasRevisionUpdate = false;
			
			listFeatureUpdateVersionControl.add(featureUpdateVersionControl);
		}
		versionControl.featureUpdateVersionControls = listFeatureUpdateVersionControl;
		return versionControl;
	}
	
	/**
	 * The response must have a top-level "FeatureVersionUpdates" array, or the default
	 * VersionControl is returned.
	 */
	public static VersionControl buildAllFeatureVersionUpdateFromResponseJson(String allFeatureUpdate){
		VersionControl versionControl = new VersionControl();
		try{
			JSONObject allFeatureUpdateObject = new JSONObject(allFeatureUpdate);
			JSONArray allUpdateFeatureArray = allFeatureUpdateObject.getJSONArray("FeatureVersionUpdates");
			versionControl = buildAllFeatureVersionUpdate(allUpdateFeatureArray);
		}catch(JSONException e){
			Log.e(TAG, "error at: buildAllFeatureVersionUpdateFromResponseJson", e);
			Crashlytics.logException(e);
		}		
		return versionControl;
	}
	
	/**
	 * Each entry has its own try block, so a bad entry still adds a FeatureUpdateVersionControl
	 * and the list length always equals the array length.
	 */
	private static VersionControl buildAllFeatureVersionUpdate(JSONArray allUpdateFeatureArray){
		VersionControl versionControl = new VersionControl();
		List<FeatureUpdateVersionControl> listFeatureUpdateVersionControl = new ArrayList<FeatureUpdateVersionControl>();		
		
		for(int i = 0; i < allUpdateFeatureArray.length(); i++){
			FeatureUpdateVersionControl featureUpdateVersionControl = new FeatureUpdateVersionControl();
			try {
				JSONObject allUpdateFeatureObject = allUpdateFeatureArray.getJSONObject(i);			
				featureUpdateVersionControl.featureType = getString(allUpdateFeatureObject, "Feature");
				
				// Minor-Update takes precedence: when the key exists but is not "true"
				// (Boolean.valueOf ignores case), neither flag is set and Revision-Update is not
				// read. For example
				// {"Feature":"x","Minor-Update":"false","Revision-Update":"true"} leaves both
				// flags at their defaults.
				if (allUpdateFeatureObject.has("Minor-Update")) {					
					if (Boolean.valueOf(allUpdateFeatureObject
							.getString("Minor-Update")) == true) {
						featureUpdateVersionControl.hasMinorUpdate = true;
						featureUpdateVersionControl.hasRevisionUpdate = false;
					}
				} else {					
					// If neither key exists, getString throws here, and the entry is kept with
					// only featureType set.
					if (Boolean.valueOf(allUpdateFeatureObject
							.getString("Revision-Update")) == true) {
						featureUpdateVersionControl.hasMinorUpdate = false;
						featureUpdateVersionControl.hasRevisionUpdate = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listFeatureUpdateVersionControl.add(featureUpdateVersionControl);	
		}
		versionControl.featureUpdateVersionControls = listFeatureUpdateVersionControl;
		return versionControl;
	}
}
