/*
 * Adapts a PopoverMenu for a list view. The constructor wraps each menu item in a
 * PopoverMenuItemProvider once, and getView returns that provider's prebuilt view, ignoring
 * convertView. getItem always returns null and getItemId always returns 0, so callers reach the
 * providers through getListPopoverMenuItems.
 */
package com.lanvetix.landabex.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvetix.landabex.model.AbstractPopoverMenuItem;
import com.lanvetix.landabex.model.PopoverMenu;
import com.lanvetix.landabex.view.widgets.PopoverMenuItemProvider;

import java.util.ArrayList;
import java.util.List;

public class PopoverMenuAdapter extends BaseAdapter
{

	PopoverMenu popoverMenu;
	List<PopoverMenuItemProvider> popoverMenuItems;

	public PopoverMenuAdapter(final PopoverMenu popoverMenu)
	{
		this.popoverMenu = popoverMenu;

		generatePopoverMenuItems(popoverMenu);

	}

	@Override
	public int getCount()
	{
		return popoverMenuItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	private void generatePopoverMenuItems(PopoverMenu popoverMenu)
	{
		// The list is rebuilt from scratch, so item order and count match popoverMenu.menuItems.
		popoverMenuItems = new ArrayList<PopoverMenuItemProvider>();
		for (AbstractPopoverMenuItem menu : popoverMenu.menuItems)
		{
			PopoverMenuItemProvider popoverMenuItem = new PopoverMenuItemProvider(menu);
			popoverMenuItems.add(popoverMenuItem);

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return popoverMenuItems.get(position).getPopoverMenuItemView();
	}

	public List<PopoverMenuItemProvider> getListPopoverMenuItems()
	{
		return popoverMenuItems;
	}

}
