/*
 * Configuration for the "PDFDocument" feature type, holding a cap on concurrent download
 * operations.
 */
package com.lanvetix.landabex.model.configuration;

public class DocumentFeatureConfiguration extends AbstractFeatureConfiguration{
	@Override
	public String getFeatureType() {
		return "PDFDocument";
	}
	
	/// Maximum number of downloader operation
	public int maximumNumberOfDownloadOperations;
}
