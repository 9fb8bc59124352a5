/*
 * Downloads files from the configured unsecure domain through one lazily created AsyncHttpClient
 * that shares the app's persistent cookie store. In-flight requests are tracked in a map keyed by
 * absolute URL, which blocks duplicate requests for the same file. Callers poll
 * finishedDownloadingFile to remove completed entries, or cancel them one at a time or all
 * together.
 */
package com.lanvetix.landabex.service.external;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.lanvetix.landabex.config.ResourceConfiguration;

import java.util.HashMap;

public class FileDownloaderHttpClient {

	private AsyncHttpClient asyncClient = new AsyncHttpClient();
	private static FileDownloaderHttpClient fileDownloaderHttpClient;
	/**
	 * Keyed by absolute URL; an entry remains until it is cancelled or a finishedDownloadingFile
	 * call sees it finished.
	 */
	private static HashMap<String, RequestHandle> downloadingChunk;
	private ResourceConfiguration resourceConfiguration;
	
	private FileDownloaderHttpClient(Context context) {
		try{
			// Any exception during setup is printed, which can leave the client without its
			// configuration or cookie store.
			downloadingChunk = new HashMap<String, RequestHandle>();
			
			resourceConfiguration = ResourceConfiguration.getResourceConfiguration(context);
			
			//Set cookie store
			CookieSyncManager.createInstance(context);
			asyncClient.setCookieStore(AsyncHttpClientCookieStore.getAsyncHttpClientCookieStore(context).cookieStore);
			// The timeout is in milliseconds, so 60000 is 60 seconds.
			asyncClient.setTimeout(60000);
			asyncClient.setURLEncodingEnabled(true);
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public static FileDownloaderHttpClient getFileDownloaderHttpClient(Context context){
		if(fileDownloaderHttpClient == null){
			fileDownloaderHttpClient = new FileDownloaderHttpClient(context);			
		}
		return fileDownloaderHttpClient;
	}
	
	 private String getAbsoluteUrl(String relativeUrl) {
	        // Relative paths are appended directly, so callers supply any leading slash.
	        return resourceConfiguration.getDomainUrlUnsecure() + relativeUrl;
	 }
	 
	 public void cancelDownloadingFile(String url){	        
		 String absoluteUrl = getAbsoluteUrl(url);
		 if(downloadingChunk.containsKey(absoluteUrl)){
			 downloadingChunk.get(absoluteUrl).cancel(true);
			 downloadingChunk.remove(absoluteUrl);
		 }
	 }
	 
	 /**
	  * Returns true only once per completed download because the entry is removed at that point;
	  * unknown or cancelled URLs return false.
	  */
	 public boolean finishedDownloadingFile(String url){
		 String absoluteUrl = getAbsoluteUrl(url);
		 if(downloadingChunk.containsKey(absoluteUrl)){
			 RequestHandle downloadingRequest = downloadingChunk.get(absoluteUrl);
			 if(downloadingRequest.isFinished()){
				 downloadingChunk.remove(absoluteUrl);
				 return true;
			 }
		 }
		 return false;
	 }
	 
	 public void downloadFileAsync(String url, FileAsyncHttpResponseHandler fileResponseHandler){
		 String absoluteUrl = getAbsoluteUrl(url);
		 // A second request for a URL already in the map is dropped, and its response handler is
		 // never attached.
		 if(!downloadingChunk.containsKey(absoluteUrl)){
			 RequestHandle requestHandle = asyncClient.get(absoluteUrl, fileResponseHandler);
			 downloadingChunk.put(absoluteUrl, requestHandle);
		 }
	 }
	 
	 public int getNumberOfDownloadingInChunk(){
		// Guards against a null map when construction failed before it was assigned.
		return downloadingChunk != null ? downloadingChunk.size() : 0;
	 }
	 
	 public void setMaxConnections(int conncurentThread){
		 asyncClient.setMaxConnections(conncurentThread);
	 }
	 
	 public void cancelAllDownloadingFiles(){
		 if(downloadingChunk != null && downloadingChunk.size() > 0){
			for(RequestHandle requestHandl : downloadingChunk.values()){
				requestHandl.cancel(true);
			}
			// A new map replaces the old one instead of clearing it.
			downloadingChunk = new HashMap<String, RequestHandle>();
		 }
	 }
}
