/*
 * Downloads PDF metadata from a server path chosen by the caller, deserializes it into a
 * PDFInformation model, and caches it in the shared "landaBexObjectStorage" preferences through
 * PDFInformationRepository. Each successful fetch overwrites the cached object, which
 * getPDFInformation then returns. Version control is updated from the response headers after a
 * successful save, or from the failure headers on a 405, in which case the listener gets
 * onUpdateVersion. The class is a lazily created singleton.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.PDFInformationRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.pdf.PDFInformation;
import com.lanvetix.landabex.service.builder.ModelBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.ServiceUtil;

import org.apache.http.Header;

public class PDFInformationService {
	private final String TAG = "PDFInformationService";
	/**
	 * Shared instance; only the first caller's context is used.
	 */
	private static PDFInformationService pdfInformationService;
	private Context context;
	private ComplexPreferences complexPrefenreces = null;

	private LandaBexApiHttpClient landaBexApiHttpClient;

	private PDFInformationRepository pdfInformationRepository;

	private VersionControlService versionControlService;

	private PDFInformationService(Context context) {
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		this.complexPrefenreces = ComplexPreferences.getComplexPreferences(context,
				"landaBexObjectStorage", Context.MODE_PRIVATE);
		versionControlService = VersionControlService.getVersionControlService(context);
		pdfInformationRepository = PDFInformationRepository.getPDFInformationRepository(complexPrefenreces);
	}

	/**
	 * Returns the singleton. It shares its name with the fetch method below, and the two are told
	 * apart only by their parameter lists.
	 */
	public static PDFInformationService getPDFInformationService(Context context) {
		if (pdfInformationService == null) {
			pdfInformationService = new PDFInformationService(context);
		}
		return pdfInformationService;
	}

	/**
	 * Returns whatever the last successful fetch stored, read through the repository.
	 */
	public PDFInformation getPDFInformation() {
		return pdfInformationRepository.getPDFInformation();
	}

	/**
	 * The address is appended by the HTTP client to its base URL, so it must be a relative path
	 * such as the ones the other services pass.
	 */
	public void getPDFInformationService(final String relativeAddress, final ICompleteEventListener listener) {
		landaBexApiHttpClient.getAsync(relativeAddress, null, new AsyncHttpResponseHandler() {
			/*
			 * (non-Javadoc)
			 * @see
			 * com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int, org.apache.http.Header[], byte[])
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
				try {
					String response = new String(byteReponse);
					if (Constants.ALLOW_TO_LOG) {
						Log.i(TAG, response);
					}
					// If the JSON cannot be mapped to PDFInformation, the exception skips the save
					// and the version-control update and is reported through onFailure.
					PDFInformation pdfInformation = ModelBuilder.getObject(response, PDFInformation.class);
					// Save the information.
					pdfInformationRepository.savePDFInformation(pdfInformation);

					// Runs only after the save, so the version control never advances past data
					// that failed to store.
					ServiceUtil.setVersionControlAfterCallService(headers, versionControlService);

					if (listener != null) {
						listener.onCompleted();
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Crashlytics.logException(e);
					if (listener != null) {
						listener.onFailure(e);
					}
				}
			}

			/*
			 * (non-Javadoc)
			 * @see
			 * com.loopj.android.http.AsyncHttpResponseHandler#onFailure(int, org.apache.http.Header[], byte[],
			 * java.lang.Throwable)
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				Crashlytics.logException(throwable);
				if (Constants.ALLOW_TO_LOG) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}

				// the response status 405 occurs when the version of services
				// at server side is not compatible with the
				// version of services at client side.
				if (statusCode == ExceptionConstants.HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED) {
					versionControlService.setVersionControl(headers);
					if (listener != null) {
						listener.onUpdateVersion(headers);
					}
				} else {
					if (listener != null) {
						listener.onFailure(throwable);
					}
				}
			}
		});
	}
}
