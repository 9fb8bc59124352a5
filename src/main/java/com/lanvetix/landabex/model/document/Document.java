/*
 * Describes one downloadable file with its size, cover image, download URL and MD5 checksum, and
 * keeps its download state as a free string. The state is written from a DownloadStatus constant
 * and read back by matching that string to a constant, ignoring case and surrounding spaces, so "
 * DOWNLOADED " reads as Downloaded.
 */
package com.lanvetix.landabex.model.document;

public class Document {
	
	public int id;
	
	public String fileName;
	
	public int fileSizeInKilobytes;
	
	public String status;
	
	public String coverImageUrl;
	
	public String downloadUrl;
	
	public String md5Checksum;
	
	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.status = downloadStatus.name();
	}

	public DownloadStatus getDownloadStatus() {
		DownloadStatus downLoadStatusResult = DownloadStatus.Initial;
		// Null, empty or unrecognized text all fall back to Initial.
		if (this.status != null && !this.status.isEmpty()) {
			if (this.status.trim().equalsIgnoreCase("notyetdownloaded")) {
				downLoadStatusResult = DownloadStatus.NotYetDownloaded;
			} else if (this.status.trim().equalsIgnoreCase("downloading")) {
				downLoadStatusResult = DownloadStatus.Downloading;
			} else if (this.status.trim().equalsIgnoreCase("downloaded")) {
				downLoadStatusResult = DownloadStatus.Downloaded;
			} else if (this.status.trim().equalsIgnoreCase("failed")) {
				downLoadStatusResult = DownloadStatus.Failed;
			} else if (this.status.trim().equalsIgnoreCase("initial")) {
				downLoadStatusResult = DownloadStatus.Initial;
			} else if (this.status.trim().equalsIgnoreCase("Cancelled")) {
				downLoadStatusResult = DownloadStatus.Cancelled;
			} 
		} 
		return downLoadStatusResult;
	}
}
