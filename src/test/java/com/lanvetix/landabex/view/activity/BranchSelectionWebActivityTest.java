/*
 * Checks the branch page for both ways of opening it: from the start screen on a device with no
 * branch, and from the popover menu's branch item. The page's close event with key OK changes the
 * branch and rebuilds the main screen. Any other key returns the user to whichever screen opened
 * the page and leaves the backend's branch unchanged. branchPage waits until the web view has a
 * URL, so that the test can navigate it.
 */
package com.lanvetix.landabex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.model.OneTouchCallingPopoverMenuItem;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.util.ServiceUtil;

import org.junit.Test;

public class BranchSelectionWebActivityTest extends AppTestBase {

    @Test
    public void newDeviceSelectsABranchAndReachesTheMainScreen() throws Exception {
        // The start lands on the branch page; the page's link selects Odense, then the page sends its bridge event.
        TabViewsActivity main = selectBranchOnNewDevice(2);
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        // Branch 2's menu has five tabs, and the first one is titled "Forside".
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertEquals("Forside", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.title_tab)).getText().toString());
        // The menu is Odense's: its call item rings Odense.
        assertEquals("+4566123456", ((OneTouchCallingPopoverMenuItem) MenuStructureService.getMenuStructureService(AppHost.app())
                .getMenuStructure().popoverMenu.menuItems.get(3)).phoneNumber);
    }

    @Test
    public void anEventThatIsNotOkReturnsToTheStartWhenTheStartOpenedThePage() throws Exception {
        host.launch(AppInitializeActivity.class);
        BranchSelectionWebActivity selection = host.pumpUntil(BranchSelectionWebActivity.class);
        // A Cancel key with isBranchChanged false takes the path for any key that is not OK.
        host.navigate(branchPage(selection), "jockey://closeBranchSelectionScreen/1?" + Uri.encode("{\"key\":\"Cancel\",\"isBranchChanged\":false}"));
        // The start runs again and, with no branch chosen, opens the branch page anew.
        assertTrue(selection.isDestroyed());
        assertNotSame(selection, host.pumpUntil(BranchSelectionWebActivity.class));
        // No branch is stored for the device, which is why the start opens the branch page again.
        assertNull(backend.branchOf(ServiceUtil.getDeviceId(AppHost.app())));
    }

    @Test
    public void anEventThatIsNotOkReturnsToTheMainScreenWhenTheMenuOpenedThePage() throws Exception {
        TabViewsActivity main = startOnMainScreen(1);
        main.getPopoverMenuProvider().getPopoverMenuAdapter().getListPopoverMenuItems().get(1).getPopoverMenuItemView().performClick();
        host.idle();
        Activity page = host.current();
        assertEquals(StandaloneWebActivity.class, page.getClass());
        host.navigate(branchPage(page), "jockey://closeBranchSelectionScreen/1?" + Uri.encode("{\"key\":\"Cancel\",\"isBranchChanged\":false}"));
        // The cancel closes the page and returns to the same main screen instance, not a new one.
        assertSame(main, host.current());
        // Branch 1 is still the device's branch on the backend.
        assertEquals(Integer.valueOf(1), backend.branchOf(ServiceUtil.getDeviceId(AppHost.app())));
    }

    private WebView branchPage(Activity activity) {
        WebView page = (WebView) activity.findViewById(R.id.webView);
        // A navigation made before the page has loaded would race with that load, so the method
        // waits until the URL is set.
        host.pump(() -> page.getUrl() != null);
        return page;
    }
}
