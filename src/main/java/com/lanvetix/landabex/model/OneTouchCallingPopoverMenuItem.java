/*
 * Popover item carrying a phone number alongside the shared fields.
 */
package com.lanvetix.landabex.model;

public class OneTouchCallingPopoverMenuItem extends AbstractPopoverMenuItem {

    public String phoneNumber;
}
