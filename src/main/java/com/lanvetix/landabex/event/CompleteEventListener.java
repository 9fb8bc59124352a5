/*
 * Gives no-op bodies for each ICompleteEventListener callback, so a subclass overrides only the
 * result, failure or header overloads it needs.
 */
package com.lanvetix.landabex.event;

import org.apache.http.Header;
import org.json.JSONObject;

public class CompleteEventListener implements ICompleteEventListener {

    @Override
    public void onCompleted(boolean success) { }

    @Override
    public void onCompleted(Object obj) { }

    @Override
    public void onCompleted(String result) { }

    @Override
    public void onCompleted() { }

    @Override
    public void onCompleted(JSONObject jsonObject) { }

    @Override
    public void onFailure(Throwable throwable) { }

    /**
     * Receives the HTTP response headers; the default ignores them.
     */
    @Override
    public void onUpdateVersion(Header[] headers) { }
}
