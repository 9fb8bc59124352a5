/*
 * Empty default for the single bitmap callback, meant to be overridden.
 */
package com.lanvetix.landabex.event;

import android.graphics.Bitmap;

public class DownloadImageEventListener implements IDownloadImageEventListener {

	@Override
	public void onCompleted(Bitmap downloadedBitmap) { }
}
