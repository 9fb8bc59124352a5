/*
 * Sends API calls through one static AsyncHttpClient and keeps its cookies in step with the
 * WebView cookie manager. GET and POST go to the secure API base URL, while HEAD goes to the
 * domain URL with protocol. The constructor installs the shared persistent cookie store before
 * calling setDefaultCookies, because that method reads the store back from the HTTP context.
 * setDefaultCookies also calls CookieSyncManager.getInstance, which needs the earlier
 * createInstance call. syncCookie and clearCookie both end by adding the App-Version cookie back.
 */
package com.lanvetix.landabex.service.external;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.util.ServiceUtil;

import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class LandaBexApiHttpClient {

	/**
	 * Static, so every configuration step in the constructor applies to all later requests.
	 */
	private static AsyncHttpClient asyncClient = new AsyncHttpClient();
	private static LandaBexApiHttpClient landaBexApiHttpClient;
	private ResourceConfiguration resourceConfiguration;
	private Context context;
	
	private LandaBexApiHttpClient(Context context) {
		try{
			this.context = context;
			resourceConfiguration = ResourceConfiguration.getResourceConfiguration(context);
	
			//Verify server certificates and host names against the system trust store
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			asyncClient.setSSLSocketFactory(sf);
			
			//Set cookie store
			CookieSyncManager.createInstance(context);
			asyncClient.setCookieStore(AsyncHttpClientCookieStore.getAsyncHttpClientCookieStore(context).cookieStore);
			// Redirect chains that come back to an earlier URL are followed instead of failing.
			asyncClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
			setDefaultCookies();
			asyncClient.setTimeout(60000);
			asyncClient.setURLEncodingEnabled(true);
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public static LandaBexApiHttpClient getLandaBexApiHttpClient(Context context){
		if(landaBexApiHttpClient == null){
			landaBexApiHttpClient = new LandaBexApiHttpClient(context);			
		}
		return landaBexApiHttpClient;
	}
	
	public void getAsync(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		asyncClient.get(getAbsoluteApiUrl(url), params, responseHandler);
	}
	
	/**
	 * HEAD requests go to the plain domain rather than the API base URL.
	 */
	public void getHead(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		asyncClient.head(resourceConfiguration.getDomainWithProtocal() + url, params, responseHandler);
	}
	
	public void postAsync(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		asyncClient.post(getAbsoluteApiUrl(url), params, responseHandler);
	}
	
	public void postAsyncJson(String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
		// Used for bodies that are already encoded, such as JSON, whose content type the caller
		// supplies.
		asyncClient.post(context, getAbsoluteApiUrl(url), entity, contentType, responseHandler);
	}

	/**
	 * Copies each cookie in the client's store into the WebView cookie manager under the
	 * configured domain name, syncing after each one. Nothing is copied when the domain name is
	 * null.
	 */
	public void syncCookie(){
		CookieStore cookieStore= (CookieStore) asyncClient.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
		List<Cookie> cookies = cookieStore.getCookies();
		CookieManager cookieManager = CookieManager.getInstance();
		CookieManager.getInstance().setAcceptCookie(true);
				
		for(int i = 0; i < cookies.size(); i++){
			Cookie eachCookie = cookies.get(i);
			// Only the name, value and domain are carried over, as in "sid=abc; domain=d"; path
			// and expiry are dropped.
			String cookieString = eachCookie.getName() + "=" + eachCookie.getValue() +"; domain=" + eachCookie.getDomain();
			if(resourceConfiguration.getDomainName() != null){
				cookieManager.setCookie(resourceConfiguration.getDomainName(), cookieString);
				CookieSyncManager.getInstance().sync();
			}
		}
		
		// Adds App-Version again so the version cookie is present on both sides after the copy.
		setDefaultCookies();
	}
	
	/**
	 * Empties the client's cookie store and removes every WebView cookie, then adds App-Version
	 * back so later requests still identify the app version.
	 */
	public void clearCookie(){
		CookieStore cookieStore= (CookieStore) asyncClient.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
		cookieStore.clear();	
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		setDefaultCookies();
	}
	
	 private String getAbsoluteApiUrl(String relativeUrl) {
	        return resourceConfiguration.getApiUrlSecure() + relativeUrl;
	    }
	 
	 private void setDefaultCookies(){

		// The version name is sent as the App-Version cookie to both the HTTP client and the
		// WebView.
		String appVersionName = ServiceUtil.getAppVersionName(context);
		
		//Store cookie for request http call
		CookieStore cookieStore = (CookieStore) asyncClient.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
		BasicClientCookie appVersionCookie = new BasicClientCookie("App-Version", appVersionName);
		// Without a configuration there is no domain, so no App-Version cookie is added on either
		// side.
		if(resourceConfiguration != null){
			appVersionCookie.setDomain(resourceConfiguration.getDomainName());
			cookieStore.addCookie(appVersionCookie);
		}		
		
		//Store cookie for web view use
		CookieManager cookieManager = CookieManager.getInstance();
		// The cookie's name and value come first; the attributes follow it.
		String appVersionCookieString = "App-Version=" + appVersionName + "; ";
		if(resourceConfiguration != null){
			// The WebView cookie expires one year from now, formatted with Date.toString.
			Calendar oldCal = Calendar.getInstance();
			oldCal.setTime(Calendar.getInstance().getTime());
			oldCal.add(Calendar.YEAR, 1);
			if(oldCal != null){
				appVersionCookieString += "expires=" + oldCal.getTime().toString()+";";
			}
			appVersionCookieString += " domain=" + resourceConfiguration.getDomainName();
			// The cookie is set for the configured domain name and synced at once, so WebViews
			// opened afterwards send it.
			cookieManager.setCookie(resourceConfiguration.getDomainName(), appVersionCookieString);
			CookieSyncManager.getInstance().sync();
		}
	 }
}
