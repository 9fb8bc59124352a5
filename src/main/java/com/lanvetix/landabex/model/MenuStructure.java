/*
 * Bundles one menu configuration: network notification, tab menu, popover menu, action bar colours
 * and an etag string, all as public fields.
 */
package com.lanvetix.landabex.model;

import com.lanvetix.landabex.model.notification.NetworkNotification;

public class MenuStructure {

    public NetworkNotification networkNotification;
    public TabMenu tabMenu;
    public String etag;
    public ActionBarSetting actionBarSetting;

    public PopoverMenu popoverMenu;

    public void setPopoverMenu(PopoverMenu popoverMenu) {
        this.popoverMenu = popoverMenu;
    }
}
