/*
 * Lazily creates one PersistentCookieStore and shares it, so both HTTP clients send and persist
 * the same cookies. Only the first caller's context is used; contexts passed later are ignored.
 */
package com.lanvetix.landabex.service.external;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

public final class AsyncHttpClientCookieStore {

	private static AsyncHttpClientCookieStore asyncHttpClientCookieStore;
	
	public PersistentCookieStore  cookieStore;
	
	private AsyncHttpClientCookieStore(Context context){
		cookieStore = new PersistentCookieStore(context);
	}
	
	public static AsyncHttpClientCookieStore getAsyncHttpClientCookieStore(Context context){
		if(asyncHttpClientCookieStore == null){
			asyncHttpClientCookieStore = new AsyncHttpClientCookieStore(context);
		}
		return asyncHttpClientCookieStore;
	}
	
	
}
