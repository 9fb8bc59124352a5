/*
 * Holds popover items and colours; the list starts empty, and setMenuItems stores the given list
 * reference in its place.
 */
package com.lanvetix.landabex.model;

import java.util.ArrayList;
import java.util.List;

public class PopoverMenu {

    public List<AbstractPopoverMenuItem> menuItems = new ArrayList<AbstractPopoverMenuItem>();;

    public Color backgroundColor;
    public Color textColor;

    public void setMenuItems(List<AbstractPopoverMenuItem> menuItems) {
        this.menuItems = menuItems;
    }
}
