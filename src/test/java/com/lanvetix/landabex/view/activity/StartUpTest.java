package com.lanvetix.landabex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;

import org.junit.Test;

public class StartUpTest extends AppTestBase {

    @Test
    public void newDeviceSelectsABranchAndReachesTheMainScreen() throws Exception {
        host.launch(AppInitializeActivity.class);
        BranchSelectionWebActivity selection = host.pumpUntil(BranchSelectionWebActivity.class);
        WebView page = (WebView) selection.findViewById(R.id.webView);
        host.pump(() -> page.getUrl() != null);
        assertEquals(AppHost.DOMAIN + "/Branch/BranchSelection", page.getUrl());

        // The page's link selects the branch for the device, then the page sends the bridge event.
        host.navigate(page, AppHost.DOMAIN + "/Branch/SelectBranch?branchId=2");
        AppHost.fetch(page.getUrl());
        host.navigate(page, "jockey://closeBranchSelectionScreen/1?"
                + Uri.encode("{\"key\":\"OK\",\"isBranchChanged\":true}"));

        TabViewsActivity main = host.pumpUntil(TabViewsActivity.class);
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertEquals("Forside", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.title_tab)).getText().toString());
    }
}
