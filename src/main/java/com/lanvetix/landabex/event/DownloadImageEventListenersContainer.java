/*
 * Keeps one process-wide registry that groups image listeners by download URL and notifies each
 * group once. Callers register with addDownloadEventListener; when that URL's download finishes,
 * onCompleted hands the bitmap to each listener in registration order and then drops the group. A
 * later download of the same URL therefore needs fresh registrations.
 */
package com.lanvetix.landabex.event;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadImageEventListenersContainer implements IDownloadImageEventListenersContainer {

	private static DownloadImageEventListenersContainer instance;
	
	private HashMap<String, List<IDownloadImageEventListener>> downloadUrlAndDownloadImageListeners;
	
	private DownloadImageEventListenersContainer() { }
	
	/**
	 * Creates the single instance and its map on the first call and returns that same object
	 * afterwards.
	 */
	public static DownloadImageEventListenersContainer getInstance() {
		if(instance == null) {
			instance = new DownloadImageEventListenersContainer();
			instance.downloadUrlAndDownloadImageListeners = new HashMap<String, List<IDownloadImageEventListener>>();
		}
		return instance;
	}
	
	@Override
	public void addDownloadEventListener(String downloadUrl, IDownloadImageEventListener downloadImageEventListener) {
		List<IDownloadImageEventListener> downloadImageEventListeners;
		// A URL seen for the first time gets a new list; registering the same listener twice adds
		// it twice, so it is called twice.
		if(downloadUrlAndDownloadImageListeners.containsKey(downloadUrl) == false) {
			downloadImageEventListeners = new ArrayList<IDownloadImageEventListener>();
			downloadUrlAndDownloadImageListeners.put(downloadUrl, downloadImageEventListeners);
		} else {
			downloadImageEventListeners = downloadUrlAndDownloadImageListeners.get(downloadUrl);
		}
		downloadImageEventListeners.add(downloadImageEventListener);
	}
	
	@Override
	public void onCompleted(String downloadUrl, Bitmap downloadedBitmap) {
		if(downloadUrlAndDownloadImageListeners.containsKey(downloadUrl)) {
			List<IDownloadImageEventListener> downloadImageEventListeners = downloadUrlAndDownloadImageListeners.get(downloadUrl);
			for(IDownloadImageEventListener downloadImageEventListener: downloadImageEventListeners) {
				downloadImageEventListener.onCompleted(downloadedBitmap);
			}
			// Removing the entry after notifying makes each registration fire at most once; a
			// completion for an unregistered URL does nothing.
			downloadUrlAndDownloadImageListeners.remove(downloadUrl);
		}
	}
}
