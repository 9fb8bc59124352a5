/*
 * A ViewPager whose swipe paging can be switched off. When paging is disabled, both touch handlers
 * return false, so the pager neither intercepts nor consumes touches. Selecting any tab after the
 * first raises the offscreen page limit to 2, and nothing here lowers it again.
 */
package com.lanvetix.landabex.view.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TabViewPager extends ViewPager
{
	private boolean enabledPaging = true;

	public TabViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return (enabledPaging) ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return (enabledPaging) ? super.onInterceptTouchEvent(ev) : false;
	}

	public void setPagingEnabled(boolean enabled)
	{
		enabledPaging = enabled;
	}

	@Override
	public void setCurrentItem(int item)
	{
		// Raise the offscreen page limit once a tab other than the first is selected
		if (item > 0)
			this.setOffscreenPageLimit(2);

		super.setCurrentItem(item);
	}

}
