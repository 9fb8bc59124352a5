/*
 * Tab item whose full URL is built from the configured domain with protocol followed by the stored
 * relative path.
 */
package com.lanvetix.landabex.model;

import android.content.Context;

import com.lanvetix.landabex.config.ResourceConfiguration;

public class WebViewTabMenuItem extends AbstractTabMenuItem {

    public String relativeUrl;

    public String getUrl(Context context) {
        ResourceConfiguration resourceConfiguration = ResourceConfiguration.getResourceConfiguration(context);
        // Plain concatenation puts no separator between the domain and relativeUrl, so any slash
        // has to come from one of them.
        final String domain = resourceConfiguration.getDomainWithProtocal();
        return domain + relativeUrl;
    }
}
