package com.lanvetix.landabex.service.receiver;

import android.net.Uri;
import android.webkit.WebView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.activity.BranchSelectionWebActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

/** StartUpTest's steps: a new device starts the app and selects a branch, reaching the main screen. */
public final class MainScreenStart {

    private MainScreenStart() {
    }

    public static TabViewsActivity start(AppHost host, int branchId) throws Exception {
        host.launch(AppInitializeActivity.class);
        BranchSelectionWebActivity selection = host.pumpUntil(BranchSelectionWebActivity.class);
        WebView page = (WebView) selection.findViewById(R.id.webView);
        host.pump(() -> page.getUrl() != null);
        host.navigate(page, AppHost.DOMAIN + "/Branch/SelectBranch?branchId=" + branchId);
        AppHost.fetch(page.getUrl());
        host.navigate(page, "jockey://closeBranchSelectionScreen/1?"
                + Uri.encode("{\"key\":\"OK\",\"isBranchChanged\":true}"));
        TabViewsActivity main = host.pumpUntil(TabViewsActivity.class);
        // The user stays on the main screen while its powered-by overlay comes and goes.
        host.advance(10000);
        return main;
    }
}
