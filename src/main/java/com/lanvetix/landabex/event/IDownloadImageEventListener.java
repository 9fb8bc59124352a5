/*
 * Single callback that receives the bitmap produced by an image download.
 */
package com.lanvetix.landabex.event;

import android.graphics.Bitmap;

public interface IDownloadImageEventListener {

	public void onCompleted(Bitmap downloadedBitmap);
}
