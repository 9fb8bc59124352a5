/*
 * Public fields shared by every popover menu item subtype, including its overlay colour.
 */
package com.lanvetix.landabex.model;

public abstract class AbstractPopoverMenuItem {

    public String title;
    public String iconRelativeUrl;
    public String featureType;
    public Color overlayBackgroundColor;
}
