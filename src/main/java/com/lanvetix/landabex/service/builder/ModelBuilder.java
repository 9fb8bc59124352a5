/*
 * Parses a JSON string into an instance of the given class through one shared Gson instance. A
 * null string returns null. Malformed JSON is logged when logging is allowed, reported to
 * Crashlytics, and then rethrown to the caller.
 */
package com.lanvetix.landabex.service.builder;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanvetix.landabex.config.Constants;

public class ModelBuilder {
	
	private static Gson GSON = new Gson();
	
	public static <T> T getObject(String json, Class<T> modelClass) {
        T finalObj = null;

        JsonSyntaxException exception = null;
        try {
            if (json != null)
            	finalObj = GSON.fromJson(json, modelClass);
        
        } catch (JsonSyntaxException e1) {
            exception = e1;
        }


        if (exception != null) {
        	if(Constants.ALLOW_TO_LOG)
                Log.e("ModelBuilder", "getMessage = " + exception.getMessage());
            Crashlytics.logException(exception);
            throw exception;
        }

        return finalObj;
    }
}
