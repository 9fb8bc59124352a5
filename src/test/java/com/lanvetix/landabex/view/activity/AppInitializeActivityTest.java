/*
 * Checks the start sequence of AppInitializeActivity against the test backend. The tests cover a
 * full start that stores menu, sponsor, powered-by, map and unread data before opening the main
 * screen, and a registration that finishes while the splash is paused. They also cover the stops
 * at the no-network, authentication and major-update dialogs, and a failing optional step that is
 * retried and then skipped. Each test sets the backend state first and then launches the activity,
 * and showingDialog checks the newest dialog by its message.
 */
package com.lanvetix.landabex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.CookieManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.iid.InstanceID;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.model.map.Map;
import com.lanvetix.landabex.service.MapService;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.service.PoweredByService;
import com.lanvetix.landabex.service.ViewSponserService;
import com.lanvetix.landabex.util.ServiceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppInitializeActivityTest extends AppTestBase {

    @Test
    public void startUpStoresWhatTheBackendSentAndOpensTheMainScreen() throws Exception {
        String deviceId = ServiceUtil.getDeviceId(AppHost.app());
        // Choosing the branch before launch lets the start go straight to the main screen instead
        // of the branch page.
        backend.selectBranch(deviceId, 1);
        backend.addNotification(deviceId, "Hej", "Velkommen");

        host.launch(AppInitializeActivity.class);
        host.pumpUntil(TabViewsActivity.class);

        String token = InstanceID.getInstance(AppHost.app()).getToken(AppHost.app().getString(R.string.gcm_sender_id), "GCM", null);
        // The backend must have stored the same token that the instance ID gives for the app's
        // sender id.
        assertEquals(token, backend.pushToken(deviceId));
        assertEquals("Forside", MenuStructureService.getMenuStructureService(AppHost.app()).getMenuStructure().tabMenu.menuItems.get(0).title);
        assertEquals("/Content/Sponsor/sponsor.png", ViewSponserService.getViewSponserService(AppHost.app()).getViewSponsor().imageUrl);
        assertEquals("http://127.0.0.1/PoweredBy", PoweredByService.getPoweredByService(AppHost.app()).getPoweredBy().getUrlPoweredBy());
        Map map = MapService.getMapService(AppHost.app()).getMap();
        assertEquals("Lanvetix Cykler Aarhus", map.getListOfLocations().get(0).getName());
        assertEquals("101", map.getListOfGeofences().get(0).getGeofenceId());
        // The one notification added before launch appears as an unread count of "1".
        assertEquals("1", ApplicationController.getInstance().getNumberOfUnreadNotification());
        // The web pages get the app's version as a cookie, and no cookie named after an attribute.
        String cookies = CookieManager.getInstance().getCookie(AppHost.DOMAIN);
        assertTrue(cookies.contains("App-Version=1.0"));
        // Only the name=value pair must be set as a cookie, so no "expires=" text may appear in
        // the cookie string.
        assertFalse(cookies.contains("expires="));
    }

    @Test
    public void aRegistrationThatEndsWhileTheSplashIsCoveredStillLogsIn() throws Exception {
        String deviceId = ServiceUtil.getDeviceId(AppHost.app());
        backend.selectBranch(deviceId, 1);
        Activity splash = host.launch(AppInitializeActivity.class);
        // Something covers the splash before the registration service reports back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(splash);
        // The test waits until the token reaches the backend while the splash is paused. The
        // result therefore comes in while the splash is not in front.
        host.pump(() -> backend.pushToken(deviceId) != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(splash);
        host.pumpUntil(TabViewsActivity.class);
    }

    @Test
    public void withoutNetworkTheTryAgainDialogWaitsForTheNetwork() throws Exception {
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 1);
        host.setNetwork(false);
        host.launch(AppInitializeActivity.class);
        host.settle();
        AlertDialog dialog = showingDialog(R.string.error_message_no_internet_connection);

        // With the network still down, retrying must show the same message again and stay on the
        // start screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        AlertDialog again = showingDialog(R.string.error_message_no_internet_connection);
        assertTrue(host.current() instanceof AppInitializeActivity);

        host.setNetwork(true);
        // The same retry button moves on once the network is back, so the dialog keeps retrying as
        // long as it is shown.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pumpUntil(TabViewsActivity.class);
    }

    @Test
    public void anUnknownBusinessNumberGivesTheAuthenticationFailedDialog() throws Exception {
        backend.setBusinessNumber("87654321");
        host.launch(AppInitializeActivity.class);
        host.settle();
        showingDialog(R.string.error_message_authentication_failed);
        assertTrue(host.current() instanceof AppInitializeActivity);
    }

    @Test
    public void anAppVersionMarkedForAMajorUpdateStopsAtTheUpdateDialog() throws Exception {
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 1);
        // Any app version below 2.0 is marked for a major update. The start must stop at the
        // update dialog and must not finish the activity.
        backend.setMajorUpdateBelow("2.0");
        host.launch(AppInitializeActivity.class);
        host.settle();
        showingDialog(R.string.message_major_update);
        assertTrue(host.current() instanceof AppInitializeActivity);
        assertFalse(host.current().isFinishing());
    }

    @Test
    public void anOptionalStepThatFailsIsTriedThreeTimesThenSkipped() throws Exception {
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 1);
        backend.failApi("BusinessApi/GetSponsorData");
        host.launch(AppInitializeActivity.class);
        host.pumpUntil(TabViewsActivity.class);
        // The sponsor request fails every time and is sent exactly 3 times before the step is
        // skipped.
        assertEquals(3, backend.failedRequests("BusinessApi/GetSponsorData"));
        // The powered-by data is still stored, so the start went on past the skipped step.
        assertEquals("http://127.0.0.1/PoweredBy", PoweredByService.getPoweredByService(AppHost.app()).getPoweredBy().getUrlPoweredBy());
    }

    /**
     * This takes the most recent dialog, so a dialog shown earlier and still open is never
     * checked.
     */
    private static AlertDialog showingDialog(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(AppHost.app().getString(messageId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }
}
