/*
 * Holds the background and text colors for a network notification.
 */
package com.lanvetix.landabex.model.notification;

import com.lanvetix.landabex.model.Color;

public class NetworkNotification {
	public Color backgroundColor;
	public Color textColor;
}
