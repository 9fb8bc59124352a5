/*
 * No-op base for download lifecycle callbacks; subclasses override only the before, progress or
 * after steps they need.
 */
package com.lanvetix.landabex.event;

public class DownloadListener implements IDownloadEventListener{

	@Override
	public void onPreExecute() { }
	
	@Override
	public void onPostExecute(String result) { }

	@Override
	public void onProgressUpdate(Integer downloadProgressPercentage) { }

}
