/*
 * Wraps a popover menu's grid in a popup window. The constructor keeps the menu and builds an
 * adapter for it. getPopupWindow inflates the grid layout once, colours its background from the
 * menu, attaches the adapter, then creates and caches a full-width, content-height popup with a
 * transparent background. Although the class extends PopupWindow, callers get a separate inner
 * PopupWindow from getPopupWindow. If no activity is current, that call returns null and tries
 * again next time.
 */
package com.lanvetix.landabex.view.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.model.PopoverMenu;
import com.lanvetix.landabex.view.adapter.PopoverMenuAdapter;

public class PopoverMenuProvider extends PopupWindow {

    private PopoverMenuAdapter popoverMenuAdapter;
    private PopoverMenu popoverMenu;
    private View popoverMenusView;
    /**
     * Cached popup; it is bound to whichever activity was current on the first successful call and
     * is reused after that.
     */
    private PopupWindow popupWindow = null;

    /**
     * A null menu leaves the adapter and menu unset, and getPopoverMenuAdapter then returns null;
     * the popup is then an empty grid.
     */
    public PopoverMenuProvider(PopoverMenu popoverMenu) {
        // The superclass popup is tied to the activity current at construction, which may differ
        // from the one later used for popupWindow.
        super(ApplicationController.getInstance().currentActivity());

        if (popoverMenu != null) {
            popoverMenuAdapter = new PopoverMenuAdapter(popoverMenu);
            this.popoverMenu = popoverMenu;
            popoverMenusView = null;
        }

    }

    public PopupWindow getPopupWindow() {
        if (popupWindow == null) {
            final Activity currentActivity = ApplicationController.getInstance()
                    .currentActivity();
            if (currentActivity != null) {
                // The inflated grid is kept separately, so it is inflated at most once per
                // provider.
                if (popoverMenusView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) currentActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    popoverMenusView = layoutInflater.inflate(
                            R.layout.popover_menu, null);
                    if (popoverMenu != null) {
                        popoverMenusView.setBackgroundColor(Color.argb(
                                popoverMenu.backgroundColor.alpha,
                                popoverMenu.backgroundColor.red,
                                popoverMenu.backgroundColor.green,
                                popoverMenu.backgroundColor.blue));
                    }
                    ((GridView) popoverMenusView)
                            .setAdapter(popoverMenuAdapter);
                }
                // Width matches the parent and height wraps the grid, so the popup spans the
                // screen and is as tall as its rows.
                popupWindow = new PopupWindow(currentActivity);
                popupWindow.setContentView(popoverMenusView);

                popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }
        }

        return popupWindow;
    }

    public PopoverMenuAdapter getPopoverMenuAdapter(){
        return popoverMenuAdapter;
    }
}
