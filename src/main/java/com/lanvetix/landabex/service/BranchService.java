/*
 * Fetches the current branch from the server and keeps it in preference-backed storage for later
 * reads. A single shared instance holds the HTTP client, the branch repository and the
 * version-control service. On a successful call, the parsed branch is saved and the response
 * headers are handed to the version tracking. A 405 reply takes a separate path that stores the
 * version headers and asks the listener to update.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.BranchRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.branch.Branch;
import com.lanvetix.landabex.service.builder.ModelBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.ServiceUtil;

import org.apache.http.Header;

public class BranchService {
	private static BranchService branchService;
	private BranchRepository branchRepository;
	private final String TAG = "BranchService";
	private ComplexPreferences complexPrefenreces = null;
	private LandaBexApiHttpClient landaBexApiHttpClient;
	private VersionControlService versionControlService;
	private Context context;

	/**
	 * The branch repository shares the "landaBexObjectStorage" store that the other services also
	 * open.
	 */
	private BranchService(Context context){
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		versionControlService = VersionControlService.getVersionControlService(context);
		branchRepository = BranchRepository.getBranchRepository(complexPrefenreces);
	}

	/**
	 * The instance is lazily created and reused, and the Context passed on later calls is ignored.
	 */
	public static BranchService getBranchService(Context context){
		if(branchService == null){
			branchService = new BranchService(context);
		}

		return branchService;
	}

	/**
	 * Unlike AppUserService.getAppUser, there is no empty-object fallback here, so the
	 * repository's result is returned unchanged.
	 */
	public Branch getBranch(){
		return branchRepository.getBranch();
	}

	/**
	 * At most one listener callback fires per call: onCompleted, onFailure or onUpdateVersion.
	 * Every callback is skipped when the listener is null.
	 */
	public void getCurrentBranchInformationService(final ICompleteEventListener listener){

		// A null parameter set makes this a plain request to the path, with no query arguments.
		landaBexApiHttpClient.getAsync("/BranchApi/GetCurrentBranchInformation", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
				try {
					// The body is decoded with the platform's default charset before it is parsed
					// as JSON into a Branch.
					String response = new String(byteReponse);
					if(Constants.ALLOW_TO_LOG) Log.i(TAG, response);
					Branch branch = ModelBuilder.getObject(response, Branch.class);
					branchRepository.saveBranch(branch);
					// Version headers are recorded only after the branch was saved. If parsing or
					// saving throws, the exception is logged and reaches the listener as onFailure.
					ServiceUtil.setVersionControlAfterCallService(headers, versionControlService);
					if(listener != null)
						listener.onCompleted();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Crashlytics.logException(e);
					if(listener != null)
						listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				// Every HTTP failure is logged, including the 405 case that follows.
				Crashlytics.logException(throwable);
				if(Constants.ALLOW_TO_LOG) Log.e(TAG, throwable.getMessage(), throwable);
				// 405 signals that the app version no longer matches the server
				if(statusCode == ExceptionConstants.HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED){
					versionControlService.setVersionControl(headers);
					if(listener != null)
						listener.onUpdateVersion(headers);
				}else{
					if(listener != null)
						listener.onFailure(throwable);
				}
			}
		});


	}
}
