/*
 * Public fields shared by every tab menu item subtype, including flags marking the start screen
 * and whether memory can be released.
 */
package com.lanvetix.landabex.model;

public abstract class AbstractTabMenuItem {

    public String title;
    public String iconName;
    public String iconRelativeUrl;
    public String featureType;
    public Color overlayBackgroundColor;
    public boolean isStartScreen;
    public boolean canReleaseMemory;
}
