/*
 * Holds a PDF's download URL, file name and cover image URL behind getters and setters; each field
 * starts null and is stored without checks.
 */
package com.lanvetix.landabex.model.pdf;

public class PDFInformation {

	private String pdfDownloadUrl;
	private String pdfFileName;
	private String coverImageUrl;
	
	public String getPdfDownloadUrl() {
		return pdfDownloadUrl;
	}
	public void setPdfDownloadUrl(String pdfDownloadUrl) {
		this.pdfDownloadUrl = pdfDownloadUrl;
	}
	public String getPdfFileName() {
		return pdfFileName;
	}
	public void setPdfFileName(String pdfFileName) {
		this.pdfFileName = pdfFileName;
	}
	public String getCoverImageUrl() {
		return coverImageUrl;
	}
	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}
}
