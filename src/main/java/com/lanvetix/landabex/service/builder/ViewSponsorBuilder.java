/*
 * Turns a sponsor JSON string into a Sponsor. Input that is null, empty or the literal text "null"
 * returns null. Any exception is printed and swallowed instead of being passed to the caller.
 */
package com.lanvetix.landabex.service.builder;

import com.lanvetix.landabex.model.Color;
import com.lanvetix.landabex.model.sponser.Sponsor;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewSponsorBuilder {
	
	public static Sponsor getViewSponsorFromJSON(String jsonString){
		Sponsor sponser = null;
		try{
			// Once the string passes this check, a parse or field failure returns the blank
			// Sponsor created on the next line rather than null.
			if(jsonString != null && !jsonString.isEmpty() && !jsonString.equalsIgnoreCase("null")){
			sponser = new Sponsor();
			JSONObject jsonObjectSponsor = new JSONObject(jsonString);		
			sponser = buildViewSponsor(jsonObjectSponsor);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();			
		} 
		return sponser;		
	}
	
	private static Sponsor buildViewSponsor(JSONObject jsonObjectSponsor) throws JSONException{
		// Converting to a string and parsing again accepts backgroundColor both as a nested object
		// and as a string holding JSON; a missing key throws.
		JSONObject jsonBackgroudColor = new JSONObject(jsonObjectSponsor.get("backgroundColor").toString());
		Sponsor sponser = new Sponsor();
		// duration and isFeatureOn are required and typed, so a missing or mistyped value throws
		// JSONException.
		sponser.duration = jsonObjectSponsor.getInt("duration");
		sponser.isFeatureOn= jsonObjectSponsor.getBoolean("isFeatureOn");
		sponser.imageUrl = getString(jsonObjectSponsor, "imageUrl");
		// Color components are passed as strings in the order red, blue, green, alpha, and each
		// becomes "" when absent.
		sponser.backgroundColor = new Color(getString(jsonBackgroudColor, "red"), getString(jsonBackgroudColor, "blue"), getString(jsonBackgroudColor, "green")
											, getString(jsonBackgroudColor, "alpha"));
		return sponser;
	}
	
	private static String getString(JSONObject jsonObject, String key)
			throws JSONException {
		return jsonObject.has(key) ? jsonObject.getString(key) : "";
	}
}
