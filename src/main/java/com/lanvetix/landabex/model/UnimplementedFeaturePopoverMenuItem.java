/*
 * Popover item type with no extra fields; only its class tells it apart.
 */
package com.lanvetix.landabex.model;

public class UnimplementedFeaturePopoverMenuItem extends AbstractPopoverMenuItem {
}
