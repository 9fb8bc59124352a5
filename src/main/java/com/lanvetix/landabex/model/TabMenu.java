/*
 * Holds the tab bar colours and its tab items; the item list starts empty rather than null, so
 * callers can add to it at once.
 */
package com.lanvetix.landabex.model;

import java.util.ArrayList;
import java.util.List;

public class TabMenu {

    public Color selectionIndicatorColor;
    public Color backgroundColor;
    public Color inactiveTintColor;
    public Color textColor;

    public List<AbstractTabMenuItem> menuItems = new ArrayList<AbstractTabMenuItem>();
}
