/*
 * Drives the main tabbed screen end to end. Each test opens it through open() or a full launch,
 * taps tabs with select(), presses Back with pressBack(), and reads tab titles, icons, web views
 * and dialogs through the lookup helpers at the bottom. open() sets the main and tabs fields, and
 * the helpers need both, so a test must call it first unless it launches the screen itself. Web
 * views are reached through the view pager's adapter, so fragment(i) gives the fragment for tab i
 * whether or not that tab is on screen.
 */
package com.lanvetix.landabex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.host.WebViewShadow;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.adapter.TabViewPager;
import com.lanvetix.landabex.view.fragment.AbstractWebViewFragmentBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class TabViewsActivityTest extends AppTestBase {

    /**
     * Text colour of the selected tab, and the first tab's background while it is selected; GREY
     * is the text colour of every tab that is not selected.
     */
    private static final int RED = 0xFFCC1933;
    private static final int GREY = 0xFF7F7F7F;
    /**
     * Headers every tab load must carry. assertLoaded compares them as a whole map, so one extra
     * or missing header fails the check.
     */
    private static final Map<String, String> HEADERS = Map.of("businessNumber", "12345678", "App-Version", "1.0");

    private TabViewsActivity main;
    private TabHost tabs;

    @Test
    public void theMainScreenIsBuiltFromTheMenuAndLoadsTheSelectedTab() throws Exception {
        open();
        String[] titles = {"Forside", "Butik", "Dokumenter", "Nyheder", "Find os"};
        assertEquals(titles.length, tabs.getTabWidget().getTabCount());
        // Icons arrive after the tab bar is built, so the test waits for the last tab's icon to
        // become a bitmap before it checks that every icon is one.
        host.pump(() -> icon(titles.length - 1).getDrawable() instanceof BitmapDrawable);
        for (int index = 0; index < titles.length; index++) {
            assertEquals(titles[index], title(index).getText().toString());
            assertTrue(icon(index).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals(0, tabs.getCurrentTab());
        assertEquals("Forside", actionBarTitle());
        assertEquals(0xFFF7F7F7, ((ColorDrawable) tabs.getTabWidget().getBackground()).getColor());
        assertEquals(RED, ((ColorDrawable) tabs.getTabWidget().getChildAt(0).getBackground()).getColor());
        assertEquals(RED, title(0).getCurrentTextColor());
        assertEquals(GREY, title(1).getCurrentTextColor());
        // Tab 0 is current without a tap, so its page loads when the screen opens.
        assertLoaded(0, AppHost.DOMAIN + "/Branch/Home");

        select(2);
        assertEquals("Dokumenter", actionBarTitle());
        assertEquals(RED, title(2).getCurrentTextColor());
        assertEquals(GREY, title(0).getCurrentTextColor());
        assertLoaded(2, AppHost.DOMAIN + "/Document/Index");

        select(3);
        // This URL is written out in full rather than built from AppHost.DOMAIN, so the news tab
        // must load exactly this address.
        assertLoaded(3, "http://127.0.0.1/Page/News");
    }

    /**
     * The shop tab takes the whole screen: the tab bar is GONE while it shows and VISIBLE again on
     * any other tab. Back on the shop keeps its current page and goes straight to the close hint
     * toast.
     */
    @Test
    public void theShopTabHidesTheTabBarAndBackDoesNotWalkItsPages() throws Exception {
        open();
        select(1);
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
        WebView shop = webView(1);
        // Waits for the shop's first page, so the URL checked after Back is the one navigated to.
        host.pump(() -> shop.getUrl() != null);
        host.navigate(shop, AppHost.DOMAIN + "/Page/About");
        pressBack();
        assertEquals(AppHost.DOMAIN + "/Page/About", shop.getUrl());
        assertEquals(main.getString(R.string.double_tap_back_to_close_app), ShadowToast.getTextOfLatestToast());

        select(0);
        assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
    }

    @Test
    public void backWalksTheWebHistoryThenNeedsASecondPress() throws Exception {
        open();
        WebView home = webView(0);
        host.pump(() -> home.getUrl() != null);
        host.navigate(home, AppHost.DOMAIN + "/Page/About");
        assertEquals(AppHost.DOMAIN + "/Page/About", home.getUrl());

        // Three presses in turn: the first goes back in web history with no toast, the second
        // shows the hint toast but neither finishes nor moves the task, and the third moves the
        // task to the back while the activity stays unfinished.
        pressBack();
        assertEquals(AppHost.DOMAIN + "/Branch/Home", home.getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        pressBack();
        assertEquals(main.getString(R.string.double_tap_back_to_close_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        pressBack();
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void aMinorUpdateShowsItsDialogAndTheMinorUpdateStateARevisionOnlyItsDialog() throws Exception {
        // Version data for app version 1.0. The Shop feature gets a minor update, which shows its
        // dialog, raises minorUpdateLayout and disables the web view. The WebView feature gets a
        // revision, which only shows its dialog, leaving the layout INVISIBLE and the web view
        // enabled.
        backend.setFeatureUpdate("1.0", "Shop", "Minor", "Butikken er opdateret.");
        backend.setFeatureUpdate("1.0", "WebView", "Revision", "Nyhederne er rettet.");
        open();
        select(1);
        AlertDialog minor = showingDialog(R.string.message_minor_update);
        assertEquals(View.VISIBLE, fragment(1).getView().findViewById(R.id.minorUpdateLayout).getVisibility());
        assertFalse(webView(1).isEnabled());

        // The minor dialog is closed first, so the revision dialog is the latest one when it is
        // checked.
        minor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        select(3);
        showingDialog(R.string.message_revision_update);
        assertEquals(View.INVISIBLE, fragment(3).getView().findViewById(R.id.minorUpdateLayout).getVisibility());
        assertTrue(webView(3).isEnabled());
    }

    @Test
    public void offlineATabShowsTheWholeNoConnectionMessage() throws Exception {
        open();
        // The network goes off before the news tab is first selected, so its first load already
        // meets no connection. The check looks for the whole message string, so text cut off
        // anywhere fails it.
        host.setNetwork(false);
        select(3);
        assertTrue(shownPage(webView(3)).contains(main.getString(R.string.error_message_no_internet_connection)));
    }

    @Test
    public void aPhoneLinkOnAPageOpensTheDialer() throws Exception {
        open();
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4586123456"));
        // Registers a dialer for this intent, so the tel: link resolves to an app outside; the
        // last outside intent is the one the page opened.
        AppHost.installApp(dial, "com.android.dialer", "com.android.dialer.DialtactsActivity");
        WebView home = webView(0);
        host.pump(() -> home.getUrl() != null);
        host.navigate(home, "tel:+4586123456");
        Intent opened = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:+4586123456", opened.getDataString());
    }

    @Test
    public void aCertificateErrorNeverLoadsThePageAndNoDebuggerReadsThePages() throws Exception {
        open();
        // Boolean.FALSE, not null, is expected, so the app must have set the flag to false; a flag
        // left unset fails here.
        assertEquals(Boolean.FALSE, WebViewShadow.webContentsDebuggingEnabled);
        WebView home = webView(0);
        // One-element arrays let the anonymous handler record its calls, because the locals it
        // captures must be effectively final.
        boolean[] proceeded = {false};
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The error goes straight to the web view client the app installed, with a null
        // certificate. Pressing OK on the app's dialog must cancel the load and never proceed.
        shadowOf(home).getWebViewClient().onReceivedSslError(home, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, AppHost.DOMAIN + "/Branch/Home"));
        showingDialog(R.string.error_message_ssl_cert_invalid).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(cancelled[0]);
        assertFalse(proceeded[0]);
    }

    @Test
    public void thePoweredByOverlayShowsOnce() throws Exception {
        // The first launch goes through AppInitializeActivity and shows hidden_panel, then hides
        // it, with the action bar showing. The second launch starts TabViewsActivity directly, and
        // after 2000 ms the panel is still GONE.
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 1);
        host.launch(AppInitializeActivity.class);
        main = host.pumpUntil(TabViewsActivity.class);
        View panel = main.findViewById(R.id.hidden_panel);
        host.pump(() -> panel.getVisibility() == View.VISIBLE);
        host.pump(() -> panel.getVisibility() == View.GONE);
        assertTrue(main.getActionBar().isShowing());

        main.finish();
        Activity again = host.launch(TabViewsActivity.class);
        host.advance(2000);
        assertEquals(View.GONE, again.findViewById(R.id.hidden_panel).getVisibility());
        assertTrue(again.getActionBar().isShowing());
    }

    private void open() {
        main = startOnMainScreen(1);
        tabs = (TabHost) main.findViewById(R.id.tabhost);
    }

    /**
     * Clicks the tab's own view in the tab widget, as a user tap does; idle lets the work this
     * starts run before the assertions.
     */
    private void select(int index) {
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        host.idle();
    }

    private void pressBack() {
        // Down and up are both dispatched, as a real key press sends them, because the platform's
        // default Back handling acts on the up event that follows a down.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle();
    }

    /**
     * Waits until the tab's web view shows exactly this URL, then checks the headers sent with its
     * last load.
     */
    private void assertLoaded(int index, String url) {
        WebView webView = webView(index);
        host.pump(() -> url.equals(webView.getUrl()));
        assertEquals(HEADERS, shadowOf(webView).getLastAdditionalHttpHeaders());
    }

    private AlertDialog showingDialog(int messageId) {
        // Fails unless the latest alert dialog is showing and its message is the given string; the
        // dialog is returned so a test can press its buttons.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(messageId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** What a device's web view shows for the data it was given: loadData reads it as a data: URL, which a '#' ends. */
    private static String shownPage(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Data loaded with a base URL is returned whole. Plain loadData data is cut at its first
        // '#', so "abc#def" gives "abc".
        return page != null ? page.data : shadowOf(webView).getLastLoadData().data.split("#")[0];
    }

    private AbstractWebViewFragmentBase fragment(int index) {
        // instantiateItem on the pager's adapter returns the fragment for that position; both
        // casts throw ClassCastException if the view or fragment types change.
        return (AbstractWebViewFragmentBase) ((TabViewPager) main.findViewById(R.id.viewpager)).getAdapter()
                .instantiateItem((TabViewPager) main.findViewById(R.id.viewpager), index);
    }

    private WebView webView(int index) {
        return fragment(index).getWebView();
    }

    private TextView title(int index) {
        return (TextView) tabs.getTabWidget().getChildTabViewAt(index).findViewById(R.id.title_tab);
    }

    private ImageView icon(int index) {
        return (ImageView) tabs.getTabWidget().getChildTabViewAt(index).findViewById(R.id.icon_tab);
    }

    private String actionBarTitle() {
        // The title is read from the action bar's custom view, not from the activity's title.
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }
}
