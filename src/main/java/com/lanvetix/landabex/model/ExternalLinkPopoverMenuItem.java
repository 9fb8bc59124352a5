/*
 * Popover item whose URL is returned exactly as stored, with no domain prefix.
 */
package com.lanvetix.landabex.model;

public class ExternalLinkPopoverMenuItem extends AbstractPopoverMenuItem {

    public String relativeUrl;

    public String getUrl() {
        return relativeUrl;
    }
}
