/*
 * Fetches the app's abstract configuration from the server, turns it into a MenuStructure, and
 * caches it in the shared "landaBexObjectStorage" preferences through MenuStructureRepository. The
 * same JSON response also updates the global configuration and seeds the initial version control,
 * so one successful call refreshes three stores in a fixed order. A lazily created singleton
 * shares the HTTP client, repository and dependent services. Callers get the outcome through
 * ICompleteEventListener; a 405 response is routed to onUpdateVersion after recording the version
 * control.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.MenuStructureRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.AbstractPopoverMenuItem;
import com.lanvetix.landabex.model.MenuStructure;
import com.lanvetix.landabex.model.PopoverMenu;
import com.lanvetix.landabex.service.builder.MenuStructureBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;

import java.util.List;

import org.apache.http.Header;

/* 
 * Class Description:
 * - The menu structure description from server side, cached locally.
 */
public class MenuStructureService {

	private final String TAG = "MenuStructureService";
	/**
	 * Shared instance created on the first request; its context is used only in the constructor
	 * and is not kept.
	 */
	private static MenuStructureService menuStructureService;
	private ComplexPreferences complexPrefenreces = null;

	private LandaBexApiHttpClient landaBexApiHttpClient;
	private MenuStructureRepository menuStructureRepository;
	private VersionControlService versionControlService;
	private GlobalConfigurationService globalConfigurationService;

	private MenuStructureService(Context context) {

		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context,
				"landaBexObjectStorage", Context.MODE_PRIVATE);
		versionControlService = VersionControlService.getVersionControlService(context);
		menuStructureRepository = MenuStructureRepository.getMenuStructureRepository(complexPrefenreces);
		globalConfigurationService = GlobalConfigurationService.getGlobalConfigurationService(context);
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance.
	 */
	public static MenuStructureService getMenuStructureService(Context context) {
		if (menuStructureService == null) {
			menuStructureService = new MenuStructureService(context);
		}
		return menuStructureService;
	}

	public MenuStructure getMenuStructure() {
		return menuStructureRepository.getMenuStructure();
	}

	public void deleteMenuStructure() {
		menuStructureRepository.deleteMenuStructure();
	}

	/**
	 * Expects a stored menu structure that has a popover menu, since both are dereferenced without
	 * a null check. It reads the structure, replaces the popover items, and saves the result.
	 */
	public void savePopOverMenuItems(List<AbstractPopoverMenuItem> menuItems) {
		PopoverMenu newPopoverMenu = getMenuStructure().popoverMenu;
		newPopoverMenu.setMenuItems(menuItems);

		MenuStructure newMenuStructure = getMenuStructure();
		newMenuStructure.setPopoverMenu(newPopoverMenu);

		menuStructureRepository.saveMenuStructure(newMenuStructure);
	}

	/**
	 * Get abstract menu configuration from server.
	 */
	public void updateMenuStructureService(final ICompleteEventListener listener) {
		// asynchronous http client
		landaBexApiHttpClient.getAsync("/BusinessApi/GetAppAbstractConfiguration", null, new AsyncHttpResponseHandler() {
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

					// Built before anything is stored, so malformed JSON throws here and leaves
					// the cached menu, global configuration and version control unchanged.
					MenuStructure menuStructure = MenuStructureBuilder.buildMenuStructureFromJson(response);

					// Update Global Configuration Information.
					globalConfigurationService.updateGlobalConfigurationFromMenuStructureJson(response);

					menuStructureRepository.saveMenuStructure(menuStructure);
					// The initial version control comes from the menu JSON body, not from the
					// response headers as in the other services.
					versionControlService.buildInitialVersionControlFromMenuJson(response);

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

				// the response status 405 occurs when the version of services at server side is not compatible with the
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
