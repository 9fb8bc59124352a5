/*
 * Drives the app's push handling by sending the push service's ordered broadcast straight to the
 * app. The tests then inspect what followed: the unread count, the two launcher badge broadcasts,
 * the posted notification and the intent behind its tap. Every test first reaches the main screen
 * with a chosen branch, because the backend stores notifications per device id. The helper methods
 * build the broadcast, deliver it, and read back the notifications and broadcasts from the
 * Robolectric shadows.
 */
package com.lanvetix.landabex.service.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import com.google.android.gms.iid.InstanceID;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.service.AppUserService;
import com.lanvetix.landabex.service.intent.GCMRegistrationIntentService;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.activity.StandaloneWebActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Pushes as the push service delivers them, the notification they show and the history it opens. */
public class GcmBroadcastReceiverTest extends AppTestBase {

    /**
     * This is the URL the history screen must load, whether a notification tap or the popover menu
     * opens it.
     */
    private static final String HISTORY = AppHost.DOMAIN + "/Notification/AppUserNotificationHistories";

    private String deviceId;

    /**
     * Without a receiver installed for BADGE_COUNT_UPDATE, the badge broadcast this class inspects
     * would have no launcher to go to.
     */
    @Before
    public void installBadgeLauncher() {
        // The device's launcher takes badge counts.
        AppHost.installApp(new Intent("android.intent.action.BADGE_COUNT_UPDATE"),
                "com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        deviceId = ServiceUtil.getDeviceId(AppHost.app());
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensItsDetailInTheHistory() throws Exception {
        TabViewsActivity main = selectBranchOnNewDevice(1);
        // The backend addresses its pushes to the token the app registered.
        assertEquals(InstanceID.getInstance(AppHost.app()).getToken(AppHelper.getGcmSenderId(AppHost.app()), "GCM", null),
                backend.pushToken(deviceId));
        // The backend returns the new notification's id, and the test puts that id into the push
        // so the tap can be traced back to it.
        int id = backend.addNotification(deviceId, "Tilbud", "Hjelme til halv pris");
        // The badge extra "1" is what the unread count and both badge broadcasts must show
        // afterwards.
        deliver(message(id, "1", "Hjelme til halv pris"));

        assertEquals("1", ApplicationController.getInstance().getNumberOfUnreadNotification());
        assertEquals(1, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        // The second badge action carries the count as a string, together with the class name of
        // the start activity.
        Intent sony = lastBroadcast("com.sonyericsson.home.action.UPDATE_BADGE");
        assertEquals("1", sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
        assertEquals(AppInitializeActivity.class.getName(), sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME"));
        assertTrue(main.getPopoverMenuProvider().getPopupWindow().isShowing());
        Notification notification = onlyNotification();
        assertEquals("Hjelme til halv pris", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap does not open the history directly: it goes through AppInitializeActivity with
        // its own action and carries the notification id as a string extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppInitializeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("OPEN_NOTIFICATION_VIEW_ACTIVITY", tap.getAction());
        assertEquals(String.valueOf(id), tap.getStringExtra("pushNotificationId"));

        host.launch(tap);
        WebView page = (WebView) host.pumpUntil(StandaloneWebActivity.class).findViewById(R.id.webView);
        assertEquals(HISTORY, page.getUrl());
        // Only after the page is fetched and reported finished do the unread count and the badge
        // drop to 0.
        AppHost.fetch(page.getUrl());
        host.pageFinished(page);
        assertEquals("0", ApplicationController.getInstance().getNumberOfUnreadNotification());
        assertEquals(0, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        // The history then moves on by itself to the detail page of the tapped notification's id.
        host.pump(() -> page.getUrl().equals(AppHost.DOMAIN + "/Notification/NotificationDetails?notificationId=" + id));
        assertTrue(AppHost.fetch(page.getUrl()).contains("Hjelme til halv pris"));
    }

    @Test
    public void pushWhileTheHistoryIsOpenReloadsItAndReplacesTheNotification() throws Exception {
        TabViewsActivity main = selectBranchOnNewDevice(1);
        // The popover's Beskeder item opens the history without a notification to show.
        main.getPopoverMenuProvider().getPopoverMenuAdapter().getListPopoverMenuItems().get(0).getPopoverMenuItemView().performClick();
        host.idle();
        WebView page = (WebView) ((StandaloneWebActivity) host.current()).findViewById(R.id.webView);
        host.pump(() -> HISTORY.equals(page.getUrl()));
        host.pageFinished(page);
        assertEquals("0", ApplicationController.getInstance().getNumberOfUnreadNotification());

        deliver(message(backend.addNotification(deviceId, "Første", "Første besked"), "1", "Første besked"));
        int second = backend.addNotification(deviceId, "Anden", "Anden besked");
        deliver(message(second, "2", "Anden besked"));

        // Each push reloads the open history once, so two pushes give two reloads and the URL
        // stays the same.
        assertEquals(2, shadowOf(page).getReloadInvocations());
        assertEquals(HISTORY, page.getUrl());
        // The second push replaces the first notification instead of adding one, and the single
        // remaining notification carries the second id.
        assertEquals(String.valueOf(second), shadowOf(onlyNotification().contentIntent).getSavedIntent().getStringExtra("pushNotificationId"));
    }

    @Test
    public void pushesThatAreNoNotificationsChangeNothing() throws Exception {
        selectBranchOnNewDevice(1);
        int id = backend.addNotification(deviceId, "Tilbud", "Tilbud");
        // The two message types, the empty badge and the null id each make the receiver drop the
        // push.
        deliver(message(id, "1", "Tilbud").putExtra("message_type", "deleted"));
        deliver(message(id, "1", "Tilbud").putExtra("message_type", "send_error"));
        deliver(message(id, "", "Tilbud"));
        deliver(message(null, "1", "Tilbud"));

        assertEquals("0", ApplicationController.getInstance().getNumberOfUnreadNotification());
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
        // No badge broadcast of this kind was sent at any point in the test, including during the
        // start.
        assertNull(lastBroadcast("com.sonyericsson.home.action.UPDATE_BADGE"));
    }

    @Test
    public void aRegistrationThatEndsOnTheMainScreenIsSavedWhenNoneIsStored() throws Exception {
        TabViewsActivity main = selectBranchOnNewDevice(1);
        AppUser user = AppUserService.getAppUserService(AppHost.app()).getAppUser();
        // This clears the stored registration id, which is the case in which the service must save
        // the new token.
        user.gcmRegistrationId = "";
        AppUserService.getAppUserService(AppHost.app()).saveAppUser(user);
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        host.idle();

        // The registration service is started by hand once the main screen shows another tab, so
        // the registration finishes on the main screen.
        AppHost.app().startService(new Intent(AppHost.app(), GCMRegistrationIntentService.class));
        host.idle();
        assertEquals(InstanceID.getInstance(AppHost.app()).getToken(AppHelper.getGcmSenderId(AppHost.app()), "GCM", null),
                AppUserService.getAppUserService(AppHost.app()).getAppUser().gcmRegistrationId);
    }

    /** The push service's broadcast to the app, with the message's data. */
    private static Intent message(Object notificationId, String badge, String alert) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The category names the app's package, so the broadcast reaches the app's own receiver.
        intent.addCategory(AppHost.app().getPackageName());
        intent.putExtra("notificationId", notificationId == null ? null : notificationId.toString());
        intent.putExtra("badge", badge);
        intent.putExtra("alert", alert);
        return intent;
    }

    private void deliver(Intent message) {
        // The push arrives as an ordered broadcast, and idle lets the receiver and the work it
        // starts run before the test asserts.
        AppHost.app().sendOrderedBroadcast(message, null);
        host.idle();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This fails the test unless exactly one notification is posted, so callers also check that a
     * new notification replaced the old one.
     */
    private static Notification onlyNotification() {
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /**
     * This goes through every broadcast sent during the test and keeps the last one with the given
     * action. It returns null if no such broadcast was sent.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
