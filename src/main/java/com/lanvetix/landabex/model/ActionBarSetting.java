/*
 * Holds the action bar's background, bar item and text colours.
 */
package com.lanvetix.landabex.model;

public class ActionBarSetting {

    public Color backgroundColor;
    public Color barItemColor;
    public Color textColor;

}
