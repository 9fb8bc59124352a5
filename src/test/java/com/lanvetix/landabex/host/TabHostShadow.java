package com.lanvetix.landabex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost run. Robolectric's built-in TabHost shadow calls onTabChanged
 * even for the tab that is already current, which a device never does.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

    /** Lets the platform's own TabSpec run beside the platform's TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
