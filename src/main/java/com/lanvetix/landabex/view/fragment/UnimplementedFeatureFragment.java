/*
 * Shows a fixed notice for features the running app cannot display, using only a layout.
 */
package com.lanvetix.landabex.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvetix.landabex.R;

/**
 * Tells the user that this feature needs a newer version of the app.
 */
public class UnimplementedFeatureFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.unimplemented_feature_fragment, container, false);
	}
}
