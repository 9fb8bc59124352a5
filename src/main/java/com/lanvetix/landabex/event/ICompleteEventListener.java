/*
 * Declares completion callbacks overloaded by result type (none, boolean, object, string, JSON),
 * plus a failure callback and one receiving HTTP headers.
 */
package com.lanvetix.landabex.event;

import org.apache.http.Header;
import org.json.JSONObject;

public interface ICompleteEventListener {
	
	public void onCompleted();
	
	public void onCompleted(boolean success);
	
	public void onCompleted(Object object);
	
	public void onCompleted(String result);
	
	public void onCompleted(JSONObject returnResults);
	
	public void onFailure(Throwable throwable);

    public void onUpdateVersion(Header[] headers);
}
