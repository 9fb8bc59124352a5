package com.lanvetix.landabex.model.document;

/**
 *  Download status for document.
 *
 *
 */
public enum DownloadStatus {
	/// Indicates that document has been cancelled
	Cancelled,
	
	/// Indicates that document is currently being downloaded
	Downloading,
	
	/// Indicates that document is downloaded
	Downloaded,
	
	/// Indicates that document has failed to download
	Failed,
	
	/// Indicates that document has not yet been downloaded
	NotYetDownloaded,
	
	/// Indicated that document is initialized
	Initial
}
