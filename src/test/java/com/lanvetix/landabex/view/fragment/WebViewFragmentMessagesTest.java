/*
 * Sends the page's bridge events to the app and checks what shows: alert dialogs with a title from
 * the event or the app's default, major and feature version changes stored in VersionControl, the
 * progress HUD, pull-to-refresh, and LeaveShop's tab switch. Feature alerts depend on which page
 * is current, because the same event from a page not in front only stores the change.
 * versionControl() reads the stored state from VersionControlService, so tests check both what
 * shows and what is kept.
 */
package com.lanvetix.landabex.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;
import com.lanvetix.landabex.service.VersionControlService;
import com.lanvetix.landabex.view.widgets.ProgressHUD;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The bridge's messages, version alerts, progress dialog, pull-to-refresh and leaving the shop. */
public class WebViewFragmentMessagesTest extends WebPageTestBase {

    @Test
    public void alertShowsThePagesTitleAndMessage() throws Exception {
        startWithBranch(1);
        send(page(main, "/Branch/Home"), "alertInformation", "{\"title\":\"Åbningstider\",\"message\":\"Lukket mandag.\"}");

        assertDialog("Åbningstider", "Lukket mandag.");
    }

    @Test
    public void alertsTakeTheAppsTitleWithoutOneAndShowNothingWithoutAMessage() throws Exception {
        // Warnings default to one title, and errors and newsletter validation to another; an empty
        // title counts as missing. An alert with an empty or missing message shows no dialog, so
        // the latest dialog stays the same object.
        startWithBranch(1);
        WebView home = page(main, "/Branch/Home");

        send(home, "alertWarnings", "{\"message\":\"Tjek din kurv.\"}");
        assertDialog("Advarsel", "Tjek din kurv.");
        send(home, "alertErrors", "{\"title\":\"\",\"message\":\"Serverfejl.\"}");
        assertDialog("Fejl", "Serverfejl.");
        send(home, "alertNewsletterValidationFailed", "{\"message\":\"Ugyldig e-mail.\"}");
        assertDialog("Fejl", "Ugyldig e-mail.");
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        send(home, "alertInformation", "{\"title\":\"Info\",\"message\":\"\"}");
        send(home, "alertWarnings", "{\"title\":\"Info\"}");
        send(home, "alertNewsletterValidationFailed", "{\"title\":\"Info\"}");
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void majorChangeIsStoredAndShowsTheUpdateDialogUntilTheVersionIsStable() throws Exception {
        startWithBranch(1);
        WebView home = page(main, "/Branch/Home");
        // Sent while another app is in front, it shows no dialog and leaves the next one free.
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ActivityManager activityManager = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        // A launcher as the top task makes the app see another app in front; the empty task list
        // set afterwards is enough for the next send to show the dialog.
        shadowOf(activityManager).setTasks(List.of(launcher));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        send(home, "alertMajorChange", "{\"key\":\"Version 2.0\"}");
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activityManager).setTasks(List.of());

        send(home, "alertMajorChange", "{\"key\":\"Version 2.0\"}");
        assertDialog("Advarsel", main.getString(R.string.message_major_update));
        // The major change is stored with its key as messageVersion, and versionIsStable clears
        // hasMajorUpdate.
        assertTrue(versionControl().hasMajorUpdate);
        assertEquals("Version 2.0", versionControl().messageVersion);

        send(home, "versionIsStable", "{}");
        assertFalse(versionControl().hasMajorUpdate);
    }

    @Test
    public void featureChangesShowOnlyOnTheCurrentFeaturesPage() throws Exception {
        startWithBranch(1);
        WebView home = page(main, "/Branch/Home");
        send(home, "alertMinorChange", "{\"key\":\"Ny forside\",\"feature\":\"Home\"}");
        assertDialog("Advarsel", main.getString(R.string.message_minor_update));
        // minorUpdateLayout is found two parents above the web view, and VISIBLE marks a minor
        // update on that page.
        assertEquals(View.VISIBLE, ((View) home.getParent().getParent()).findViewById(R.id.minorUpdateLayout).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Back from the menu's messages page, the start tab's page is the current one again.
        openMenu(main);
        tapMenuItem(main, "Beskeder");
        host.current().onBackPressed();
        host.idle();
        send(home, "alertRevisionChange", "{\"key\":\"Rettelser\",\"feature\":\"Home\"}");
        assertDialog("Advarsel", main.getString(R.string.message_revision_update));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // The documents page is found by its tag without a tap. The shop tab is then opened, which
        // makes the shop page the current one.
        WebView documents = page(main, "/Document/Index");
        WebView shop = openTab(1, "/Shop/Index");
        View minorUpdate = ((View) shop.getParent().getParent()).findViewById(R.id.minorUpdateLayout);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // Sent from the documents page, which is not current, the Shop change is stored but shows
        // no dialog and leaves the shop's layout alone.
        send(documents, "alertMinorChange", "{\"key\":\"Ny butik\",\"feature\":\"Shop\"}");
        assertTrue(versionControl().getFeatureUpdateVersionControl("Shop").hasMinorUpdate);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.INVISIBLE, minorUpdate.getVisibility());

        send(shop, "alertMinorChange", "{\"key\":\"Ny butik\",\"feature\":\"Shop\"}");
        assertDialog("Advarsel", main.getString(R.string.message_minor_update));
        assertEquals(View.VISIBLE, minorUpdate.getVisibility());
        assertFalse(shop.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // The feature name is padded with spaces and still clears the Shop update, so names are
        // matched after trimming. Clearing also hides the layout and enables the web view again.
        send(shop, "versionIsStable", "{\"feature\":\" Shop \"}");
        assertFalse(versionControl().hasFeatureUpdateOnFeature("Shop"));
        assertEquals(View.INVISIBLE, minorUpdate.getVisibility());
        assertTrue(shop.isEnabled());

        // A revision on the current page shows its dialog but never the layout.
        send(shop, "alertRevisionChange", "{\"key\":\"Rettelser\",\"feature\":\"Shop\"}");
        assertTrue(versionControl().getFeatureUpdateVersionControl("Shop").hasRevisionUpdate);
        assertDialog("Advarsel", main.getString(R.string.message_revision_update));
        assertEquals(View.INVISIBLE, minorUpdate.getVisibility());
    }

    @Test
    public void progressDialogAndPullToRefreshFollowThePage() throws Exception {
        startWithBranch(1);
        WebView home = page(main, "/Branch/Home");
        // The pull-to-refresh view is the web view's direct parent; the enable and disable events
        // switch its isEnabled.
        View pullToRefresh = (View) home.getParent();

        send(home, "showGlobalProgressHUD", "{}");
        // ProgressHUD is a Dialog, so it is found as the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressHUD && progress.isShowing());
        send(home, "dismissGlobalProgressHUD", "{}");
        assertFalse(progress.isShowing());

        send(home, "disablePullDownToRefreshInCurrentWebView", "{}");
        assertFalse(pullToRefresh.isEnabled());
        send(home, "enablePullDownToRefreshInCurrentWebView", "{}");
        assertTrue(pullToRefresh.isEnabled());
    }

    @Test
    public void leaveShopReturnsToTheStartScreenAndReloadsTheShop() throws Exception {
        startWithBranch(1);
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        WebView shop = openTab(1, "/Shop/Index");
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
        // Moves the shop to another page, so the reload to /Shop/Index can be seen.
        host.navigate(shop, AppHost.DOMAIN + "/Shop/Index?side=2");

        send(shop, "LeaveShop", "{}");
        // LeaveShop reloads the shop at its start URL, switches to tab 0 and shows the tab bar
        // again.
        host.pump(() -> (AppHost.DOMAIN + "/Shop/Index").equals(shop.getUrl()));
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
    }

    @Test
    public void leaveShopGoesHomeWhenTheShopIsTheStartScreen() throws Exception {
        // Swaps isStartScreen between Home and Shop in menu.json, so the shop opens first at tab 1
        // and LeaveShop goes to tab 0. Each text must match the file exactly, spacing included, or
        // nothing is replaced.
        serveDataWith("menu.json", "\"Home\", \"isStartScreen\": true", "\"Home\", \"isStartScreen\": false",
                "\"Shop\", \"isStartScreen\": false", "\"Shop\", \"isStartScreen\": true");
        startWithBranch(1);
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        assertEquals(1, tabs.getCurrentTab());

        send(page(main, "/Shop/Index"), "LeaveShop", "{}");
        assertEquals(0, tabs.getCurrentTab());
    }

    private static VersionControl versionControl() {
        return VersionControlService.getVersionControlService(AppHost.app()).getVersionControl();
    }

    private static void assertDialog(String title, String message) {
        // Checks only the latest dialog; any earlier dialog that is still showing is not looked
        // at.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}
