/*
 * Callbacks for before a download, its percentage progress, and its string result.
 */
package com.lanvetix.landabex.event;

public interface IDownloadEventListener {
	
	public void onPreExecute();

	public void onPostExecute(String result);

	public void onProgressUpdate(Integer downloadProgressPercentage);
}
