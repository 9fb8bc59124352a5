/*
 * Lists the cached map's locations in a vertical layout, one inflated row per location. The list
 * is filled when the view is created and again each time the pager marks this tab as visible. The
 * layout field is cleared when the view is destroyed, so a visibility change that arrives with no
 * view does nothing. Each refresh reads the map afresh from MapService.
 */
package com.lanvetix.landabex.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.model.Color;
import com.lanvetix.landabex.model.map.Location;
import com.lanvetix.landabex.model.map.Map;
import com.lanvetix.landabex.service.MapService;

import java.util.List;

/**
 * Lists the locations of the cached map: name, address and phone number, each marked in its pin
 * colour. The list is read when the view is made and again each time the tab is shown.
 */
public class LocationFinderFragment extends Fragment {

	private LinearLayout locationListLayout;
	/**
	 * The inflater kept from onCreateView, reused by every later refresh to build rows.
	 */
	private LayoutInflater layoutInflater;

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		layoutInflater = inflater;
		View locationFinderView = inflater.inflate(R.layout.location_finder_fragment, container, false);
		locationListLayout = (LinearLayout) locationFinderView.findViewById(R.id.locationList);
		showLocations();
		return locationFinderView;
	}

	/**
	 * The pager calls this with true when the tab becomes the current one.
	 */
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The null check covers the pager calling this before onCreateView or after onDestroyView,
		// when there is no layout to fill.
		if (isVisibleToUser && locationListLayout != null) {
			showLocations();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference makes later visibility changes skip the refresh until a new view
		// exists.
		locationListLayout = null;
	}

	private void showLocations() {
		// The rows are removed first, so a refresh replaces the list instead of adding a second
		// copy of it.
		locationListLayout.removeAllViews();
		Map map = MapService.getMapService(ApplicationController.getInstance().getContext()).getMap();
		// No cached map and a map without locations both end with an empty list.
		List<Location> locations = map != null ? map.getListOfLocations() : null;
		if (locations == null) {
			return;
		}
		for (Location location : locations) {
			View locationItemView = layoutInflater.inflate(R.layout.location_finder_item, locationListLayout, false);
			Color pinColor = location.getPinColor();
			if (pinColor != null) {
				// Without a pin colour, the row keeps the background set in its layout.
				locationItemView.findViewById(R.id.locationPinColor).setBackgroundColor(
						android.graphics.Color.argb(pinColor.alpha, pinColor.red, pinColor.green, pinColor.blue));
			}
			((TextView) locationItemView.findViewById(R.id.locationName)).setText(location.getName());
			((TextView) locationItemView.findViewById(R.id.locationAddress)).setText(location.getAddress());
			((TextView) locationItemView.findViewById(R.id.locationPhoneNumber)).setText(location.getPhoneNumber());
			locationListLayout.addView(locationItemView);
		}
	}
}
