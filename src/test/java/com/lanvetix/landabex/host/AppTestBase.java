/*
 * Base for tests that run the whole app. Every test gets a fresh backend and AppHost before it
 * runs; afterwards the backend is stopped and the app's statics are cleared, so no state passes
 * from one test to the next. The helpers drive the app through the host to the main
 * TabViewsActivity and act as the user on its popover menu grid.
 */
package com.lanvetix.landabex.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.activity.BranchSelectionWebActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Each test runs the app as a new install against a new backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        backend = AppHost.startBackend();
        host = new AppHost();
    }

    /**
     * Starts the app on a device whose branch the backend already knows, up to the main screen,
     * and waits out the powered-by overlay there.
     */
    protected TabViewsActivity startOnMainScreen(int branchId) {
        // The backend is told the branch under this device's id before the app starts, so the app
        // finds the branch already chosen.
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), branchId);
        host.launch(AppInitializeActivity.class);
        TabViewsActivity main = host.pumpUntil(TabViewsActivity.class);
        // The clock moves on 6000 ms so that the main screen's delayed work has run before the
        // test acts.
        host.advance(6000);
        return main;
    }

    /**
     * A new device chooses the branch on the branch page as the page does (its link, then its bridge
     * event), reaches the main screen and waits out the powered-by overlay there.
     */
    protected TabViewsActivity selectBranchOnNewDevice(int branchId) throws Exception {
        host.launch(AppInitializeActivity.class);
        WebView page = (WebView) host.pumpUntil(BranchSelectionWebActivity.class).findViewById(R.id.webView);
        // Waits until the app has loaded the branch page itself before acting on it.
        host.pump(() -> (AppHost.DOMAIN + "/Branch/BranchSelection").equals(page.getUrl()));
        host.navigate(page, AppHost.DOMAIN + "/Branch/SelectBranch?branchId=" + branchId);
        // Fetching the link with the web view's cookies does on the backend what the page's own
        // load would do; the answer itself is not used.
        AppHost.fetch(page.getUrl());
        // The bridge event's payload is JSON, encoded into the query of the jockey URL.
        host.navigate(page, "jockey://closeBranchSelectionScreen/1?"
                + Uri.encode("{\"key\":\"OK\",\"isBranchChanged\":true}"));
        TabViewsActivity main = host.pumpUntil(TabViewsActivity.class);
        host.advance(10000);
        return main;
    }

    /** The user presses the main screen's action bar button, which opens the menu grid. */
    protected void openMenu(TabViewsActivity main) {
        PopupWindow popup = main.getPopoverMenuProvider().getPopupWindow();
        // Dismissing first and checking that the popup is hidden makes sure the click below is
        // what shows it, and not an earlier state.
        popup.dismiss();
        assertFalse(popup.isShowing());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_popover));
        host.idle();
    }

    /** The user taps the item with the title in the main screen's open menu grid. */
    protected void tapMenuItem(TabViewsActivity main, String title) {
        GridView grid = (GridView) main.getPopoverMenuProvider().getPopupWindow().getContentView();
        // Only the item views the grid has made are searched, and titles must match exactly; no
        // match fails the test.
        for (int index = 0; index < grid.getChildCount(); index++) {
            View item = grid.getChildAt(index);
            if (((TextView) item.findViewById(R.id.popoverMenuItemTitle)).getText().toString().equals(title)) {
                item.performClick();
                host.idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stopBackend();
        // Statics are cleared after the backend stops, because Robolectric keeps them for the next
        // test in the same sandbox.
        AppHost.resetStatics();
    }
}
