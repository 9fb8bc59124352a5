/*
 * Builds one fragment per tab menu item at construction time, choosing the fragment type by the
 * item's exact class, and serves these prebuilt fragments to the pager. getItemPosition forces
 * every page to be rebuilt on a data change, while the destroyItem override removes only fragments
 * whose position has fallen past the current count. detroyItemsOnLowMemory detaches added
 * fragments outside the pager's offscreen window, except tabs flagged as not releasable; the first
 * five tabs always get that flag.
 */
package com.lanvetix.landabex.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.model.AbstractTabMenuItem;
import com.lanvetix.landabex.model.LocationFinderTabMenuItem;
import com.lanvetix.landabex.model.MenuStructure;
import com.lanvetix.landabex.model.RawWebViewTabMenuItem;
import com.lanvetix.landabex.model.TabMenu;
import com.lanvetix.landabex.model.UnimplementedFeatureTabMenuItem;
import com.lanvetix.landabex.model.WebViewTabMenuItem;
import com.lanvetix.landabex.view.fragment.LocationFinderFragment;
import com.lanvetix.landabex.view.fragment.RawWebViewFragment;
import com.lanvetix.landabex.view.fragment.UnimplementedFeatureFragment;
import com.lanvetix.landabex.view.fragment.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter
{
	private FragmentManager mFragmentManager;

	/**
	 * Indexed in step with tabMenu.menuItems; an item of an unrecognised class leaves a null
	 * entry.
	 */
	private List<Fragment> tabViews;

	private TabMenu tabMenu;

	private static final String TAG = "TabsPagerAdapter";

	public TabsPagerAdapter(FragmentManager fm, MenuStructure menuStructure)
	{
		super(fm);
		mFragmentManager = fm;
		tabMenu = menuStructure.tabMenu;
		initializeTabViews();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Only fragments whose position lies past the current count are removed, in their own
		// committed transaction; for positions still in range the superclass detach is not called,
		// so those fragments stay attached.
		if (position >= this.getCount())
		{
			FragmentManager manager = ((Fragment) object).getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove((Fragment) object);
			trans.commit();
		}
	}

	@Override
	public Fragment getItem(int index)
	{
		Fragment tabViewContent = null;
		if (tabViews != null)
		{
			tabViewContent = tabViews.get(index);
		}
		return tabViewContent;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// refresh all fragments when data set changed
		return POSITION_NONE;
	}

	@Override
	public int getCount()
	{
		// Zero when there is no tab menu, so the pager shows no pages.
		return tabMenu != null ? tabMenu.menuItems.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		CharSequence title = null;

		if (tabMenu != null)
		{
			AbstractTabMenuItem tabMenuItem = tabMenu.menuItems.get(position);
			title = tabMenuItem.title;
		}
		return title;
	}

	public CharSequence getTabIconRelativeUrl(int position)
	{
		CharSequence iconRelativeUrl = null;

		if (tabMenu != null)
		{
			AbstractTabMenuItem tabMenuItem = tabMenu.menuItems.get(position);
			iconRelativeUrl = tabMenuItem.iconRelativeUrl;
		}
		return iconRelativeUrl;
	}

	public String getTabMenuItemFeatureType(int position)
	{
		String featureType = null;

		if (tabMenu != null)
		{
			AbstractTabMenuItem tabMenuItem = tabMenu.menuItems.get(position);
			featureType = tabMenuItem.featureType;
		}
		return featureType;
	}

	/**
	 * A null menu item counts as releasable.
	 */
	private boolean canReleaseMemory(int position)
	{
		AbstractTabMenuItem tabMenuItem = tabMenu.menuItems.get(position);
		return (tabMenuItem != null ? tabMenuItem.canReleaseMemory : true);
	}

	private WebViewFragment createWebViewFragmentFromWebViewTabMenu(final WebViewTabMenuItem webViewTabMenu)
	{
		WebViewFragment fragment = new WebViewFragment();
		Bundle data = new Bundle();
		data.putParcelable("overlayBackgroundColor", webViewTabMenu.overlayBackgroundColor);
		// Web view URLs are resolved with the application context, while raw web view items build
		// their URL without one.
		data.putString("urlString", webViewTabMenu.getUrl(ApplicationController.getInstance().getContext()));
		data.putString("featureType", webViewTabMenu.featureType);

		fragment.setArguments(data);
		return fragment;
	}

	private RawWebViewFragment createRawWebViewFragmentFromRawWebViewTabMenu(final RawWebViewTabMenuItem rawWebViewTabMenu)
	{
		RawWebViewFragment fragment = new RawWebViewFragment();
		Bundle data = new Bundle();
		data.putParcelable("overlayBackgroundColor", rawWebViewTabMenu.overlayBackgroundColor);
		data.putString("urlString", rawWebViewTabMenu.getUrl());
		data.putString("featureType", rawWebViewTabMenu.featureType);

		fragment.setArguments(data);
		return fragment;
	}

	private UnimplementedFeatureFragment createUnimplementedFeatureFragmentFromTabMenu(UnimplementedFeatureTabMenuItem tabMenu)
	{
		UnimplementedFeatureFragment fragment = new UnimplementedFeatureFragment();
		Bundle data = new Bundle();
		data.putString("featureType", tabMenu.featureType);

		fragment.setArguments(data);
		return fragment;
	}

	private LocationFinderFragment createLocationFinderFragmentFromLocationFinderTabMenu(LocationFinderTabMenuItem locationFinderTabMenu)
	{
		LocationFinderFragment fragment = new LocationFinderFragment();
		Bundle data = new Bundle();
		data.putString("featureType", locationFinderTabMenu.featureType);

		fragment.setArguments(data);
		return fragment;
	}

	private void initializeTabViews()
	{
		tabViews = new ArrayList<Fragment>();

		int count = 0;
		for (AbstractTabMenuItem tabMenuItem : tabMenu.menuItems)
		{
			Fragment fragment = null;
			// Indices 0 to 4 are forced to non-releasable; with 7 tabs, indices 5 and 6 keep
			// whatever flag their item already had.
			if (count < 5)
				tabMenuItem.canReleaseMemory = false;
			count++;

			// The exact class is compared, so a subclass of any of these four types gets a null
			// fragment.
			if (tabMenuItem.getClass() == WebViewTabMenuItem.class)
			{
				WebViewTabMenuItem webViewTabMenu = (WebViewTabMenuItem) tabMenuItem;
				fragment = createWebViewFragmentFromWebViewTabMenu(webViewTabMenu);
			}
			else if (tabMenuItem.getClass() == LocationFinderTabMenuItem.class)
			{
				LocationFinderTabMenuItem locationFinderTabMenuItem = (LocationFinderTabMenuItem) tabMenuItem;
				fragment = createLocationFinderFragmentFromLocationFinderTabMenu(locationFinderTabMenuItem);
			}
			else if (tabMenuItem.getClass() == RawWebViewTabMenuItem.class)
			{
				RawWebViewTabMenuItem rawWebViewTabMenu = (RawWebViewTabMenuItem) tabMenuItem;
				fragment = createRawWebViewFragmentFromRawWebViewTabMenu(rawWebViewTabMenu);
			}
			else if (tabMenuItem.getClass() == UnimplementedFeatureTabMenuItem.class)
			{
				UnimplementedFeatureTabMenuItem unimplementedFeatureTabMenuItem = (UnimplementedFeatureTabMenuItem) tabMenuItem;
				fragment = createUnimplementedFeatureFragmentFromTabMenu(unimplementedFeatureTabMenuItem);
			}
			tabViews.add(fragment);
		}
	}

	/**
	 * Scans every tab outside the window from current minus limit to current plus limit. For
	 * example, with 8 tabs, current 3 and limit 1, indices 0, 1, 5, 6 and 7 are candidates; 0 and
	 * 1 are skipped because they are flagged, and 5 to 7 are detached if releasable and added. It
	 * calls the superclass destroyItem, bypassing this class's override, and finishUpdate then
	 * commits the pending transaction.
	 */
	public void detroyItemsOnLowMemory(TabViewPager tabViewPager)
	{
		boolean hasDestroyedView = false;
		int offscreenPageLimit = tabViewPager.getOffscreenPageLimit();
		int currentTabIndex = tabViewPager.getCurrentItem();
		for (int tabIndex = 0; tabIndex < tabMenu.menuItems.size(); tabIndex++)
		{
			if (tabIndex < currentTabIndex - offscreenPageLimit || tabIndex > currentTabIndex + offscreenPageLimit)
			{
				if (canReleaseMemory(tabIndex))
				{
					Fragment fragment = getItem(tabIndex);
					// Only fragments currently added to a manager are detached.
					if (fragment.isAdded())
					{
						super.destroyItem(tabViewPager, tabIndex, fragment);
						hasDestroyedView = true;
					}
				}
			}
		}
		if (hasDestroyedView)
			finishUpdate(tabViewPager);
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		// Delegates unchanged; FragmentPagerAdapter commits its pending transaction here.
		super.finishUpdate(container);
	}

}
