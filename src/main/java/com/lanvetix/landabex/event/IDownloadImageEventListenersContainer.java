/*
 * Contract for registering image listeners under a download URL and notifying them with that URL's
 * bitmap.
 */
package com.lanvetix.landabex.event;

import android.graphics.Bitmap;

public interface IDownloadImageEventListenersContainer {

	public void addDownloadEventListener(String downloadUrl, IDownloadImageEventListener downloadImageEventListener);
	
	public void onCompleted(String downloadUrl, Bitmap bitmap);
}
