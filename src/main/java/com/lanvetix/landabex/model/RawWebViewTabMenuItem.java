/*
 * Tab item whose URL is returned exactly as stored, with no domain added.
 */
package com.lanvetix.landabex.model;

public class RawWebViewTabMenuItem extends AbstractTabMenuItem {

    public String url;

    public String getUrl() {
        return url;
    }
}
