/*
 * Robolectric tests for the popover menu that the action bar button opens on the main screen.
 * Every test first calls open(), which fills the main and popup fields. The tests then check that
 * the grid lists the menu's items in order and that each kind of item does its own thing: a web
 * item opens an in-app page, an external link fires a browser intent, a phone item needs the call
 * permission, and an unimplemented item opens a placeholder screen. The last test checks that the
 * badge shows the unread count seeded through the inherited backend.
 */
package com.lanvetix.landabex.view.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.activity.StandaloneWebActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;
import com.lanvetix.landabex.view.activity.UnimplementedFeatureActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;

public class PopoverMenuProviderTest extends AppTestBase {

    /**
     * Set by open(), so each test must call it before reading these fields.
     */
    private TabViewsActivity main;
    private PopupWindow popup;

    @Test
    public void theActionBarButtonOpensTheGridAndAWebItemOpensItsPage() throws Exception {
        open();
        assertTrue(popup.isShowing());
        GridView grid = (GridView) popup.getContentView();
        // Checked index by index against the grid's children, so a reordered or renamed menu item
        // fails the test.
        String[] titles = {"Beskeder", "Skift afdeling", "Hjemmeside", "Ring til os", "Kalender"};
        // getChildCount counts views the grid has laid out, so this also requires all five items
        // to be on screen.
        assertEquals(titles.length, grid.getChildCount());
        for (int index = 0; index < titles.length; index++) {
            assertEquals(titles[index], ((TextView) grid.getChildAt(index).findViewById(R.id.popoverMenuItemTitle)).getText().toString());
        }
        // Without a menu the popup is an empty grid.
        assertEquals(0, ((GridView) new PopoverMenuProvider(null).getPopupWindow().getContentView()).getCount());

        tapMenuItem(main, "Beskeder");
        StandaloneWebActivity page = (StandaloneWebActivity) host.current();
        assertEquals("Beskeder", ((TextView) page.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        WebView webView = (WebView) page.findViewById(R.id.webView);
        // The page URL is set asynchronously, so it is read only after host.pump has run until
        // getUrl() is non-null.
        host.pump(() -> webView.getUrl() != null);
        assertEquals(AppHost.DOMAIN + "/Notification/AppUserNotificationHistories", webView.getUrl());
    }

    @Test
    public void anExternalLinkOpensTheBrowser() throws Exception {
        open();
        tapMenuItem(main, "Hjemmeside");
        // The last recorded outside intent is taken as the one fired by this tap.
        Intent browser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/Page/About", browser.getDataString());
        // The main screen stays current, which shows the link left the app rather than opening an
        // in-app page.
        assertEquals(main, host.current());
    }

    @Test
    public void aPhoneItemAsksForThePermissionThenCalls() throws Exception {
        open();
        tapMenuItem(main, "Ring til os");
        // Without the permission, the first tap only requests CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // No call intent may be recorded before the permission is granted.
        assertTrue(host.outsideIntents.stream().noneMatch(intent -> Intent.ACTION_CALL.equals(intent.getAction())));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The item is tapped again after granting, because the test does not deliver a permission
        // result callback.
        tapMenuItem(main, "Ring til os");
        Intent call = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4586123456", call.getDataString());
    }

    @Test
    public void anUnimplementedItemOpensTheUnimplementedFeatureScreen() throws Exception {
        open();
        tapMenuItem(main, "Kalender");
        assertEquals(UnimplementedFeatureActivity.class, host.current().getClass());
        assertTrue(host.current().findViewById(android.R.id.content) != null);
        assertEquals("Kalender", ((TextView) host.current().getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theBadgeShowsTheUnreadCount() throws Exception {
        // Two unread notifications are stored for this device before the screen opens, which gives
        // the expected badge text of "2".
        backend.addNotification(ServiceUtil.getDeviceId(AppHost.app()), "Tilbud", "10 % i dag");
        backend.addNotification(ServiceUtil.getDeviceId(AppHost.app()), "Nyt", "Nye cykler");
        open();
        BadgeView badge = ApplicationController.getInstance().getViewBadger();
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /** Opens the main screen, then presses the action bar button. */
    private void open() {
        main = startOnMainScreen(1);
        openMenu(main);
        // The popup is taken from the activity's provider after the menu has been opened, so the
        // tests assert against the window actually shown.
        popup = main.getPopoverMenuProvider().getPopupWindow();
    }
}
