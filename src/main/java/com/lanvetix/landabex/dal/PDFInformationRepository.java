/*
 * Persists one PDFInformation object under the key "pdfInformation" in a ComplexPreferences store.
 * A single lazily built instance serves all callers with the store it got first. Reads turn any
 * failure into null and log it only when Constants.ALLOW_TO_LOG is set. Saves and deletes commit
 * at once, or log at info level when there is no store.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.pdf.PDFInformation;
import com.lanvetix.landabex.util.ComplexPreferences;

public class PDFInformationRepository {

	private final String TAG = "PDFInformationRepository";
	private ComplexPreferences complexPreferences;

	/**
	 * Created on first request and reused afterwards.
	 */
	private static PDFInformationRepository pdfInformationRepository;

	private PDFInformationRepository(ComplexPreferences complexPreferences) {
		this.complexPreferences = complexPreferences;
	}

	/**
	 * A ComplexPreferences passed after the first call has no effect.
	 */
	public static PDFInformationRepository getPDFInformationRepository(
			ComplexPreferences complexPreferences) {
		if (pdfInformationRepository == null) {
			pdfInformationRepository = new PDFInformationRepository(
					complexPreferences);
		}
		return pdfInformationRepository;
	}

	/**
	 * A null store or a value that cannot be read as PDFInformation makes this return null instead
	 * of throwing.
	 */
	public PDFInformation getPDFInformation() {
		PDFInformation pdfInformation = null;
		try {
			pdfInformation = complexPreferences.getObject("pdfInformation",
					PDFInformation.class);
		} catch (Exception e) {
			if (Constants.ALLOW_TO_LOG) {
				Log.e(TAG, e.getMessage());
			}
		}
		return pdfInformation;
	}

	public void savePDFInformation(PDFInformation pdfInformation) {
		if (complexPreferences != null) {
			complexPreferences.putObject("pdfInformation", pdfInformation);
			complexPreferences.commit();
		} else {
			Log.i(TAG, "Preference is null");
		}
	}

	public void deletePDFInformation() {
		if (complexPreferences != null) {
			// Deletion writes null under the same key the getter reads.
			complexPreferences.putObject("pdfInformation", null);
			complexPreferences.commit();
		} else {
			Log.i(TAG, "Preference is null");
		}
	}
}
