/*
 * Plays the page side of three bridge events on the home page: adding a calendar event, sharing a
 * link through the share screen to a share app, and picking an image. Each test starts with branch
 * 1, registers any outside app the intent needs, and sends the event. It then reads the last
 * intent the app sent outside from host.outsideIntents and, where needed, hands a result back with
 * receiveResult as the other app would.
 */
package com.lanvetix.landabex.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Base64;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.view.activity.ShareOnFacebookActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The bridge's calendar event, Facebook share and image picker. */
public class WebViewFragmentDeviceTest extends WebPageTestBase {

    /**
     * Times are in seconds, with the end 7200 s, two hours, after the start; the app must turn
     * them into milliseconds by multiplying by 1000.
     */
    private static final String EVENT = "{\"name\":\"Cykeltur\",\"description\":\"Fælles tur\",\"location\":\"Aarhus\","
            + "\"startDateTime\":2240640000,\"endDateTime\":2240647200,\"isAllDayEvent\":true}";
    /**
     * picture is a bare path; the share screen receives it with AppHost.DOMAIN in front.
     */
    private static final String SHARE = "{\"name\":\"Nyhed\",\"link\":\"http://127.0.0.1/Page/News\","
            + "\"linkDescription\":\"Nye racercykler\",\"picture\":\"/Content/Icons/news@2x.png\"}";

    @Test
    public void calendarEventAsksForThePermissionThenGoesToTheCalendar() throws Exception {
        startWithBranch(1);
        WebView home = page(main, "/Branch/Home");
        Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        // Registers a calendar app for the insert intent, so the event has somewhere to go.
        AppHost.installApp(insert, "com.android.calendar", "com.android.calendar.EditEventActivity");

        send(home, "addEventToCalendar", EVENT);
        // Without the permission, the first send only asks for WRITE_CALENDAR and opens nothing.
        // Granting it does not repeat the request, so the event is sent a second time.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_CALENDAR},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        send(home, "addEventToCalendar", EVENT);
        Intent event = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Cykeltur", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Fælles tur", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Aarhus", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // A time after January 2038 is past an int's seconds.
        assertEquals(2240640000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2240647200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
    }

    @Test
    public void shareScreenHandsTheLinkOnAndEndsWithItsToast() throws Exception {
        startWithBranch(1);
        installShareApp();

        // The page's event opens the share screen, which passes the link on as EXTRA_TEXT to the
        // share app it starts.
        send(page(main, "/Branch/Home"), "sharePushMessageToFacebook", SHARE);
        ShareOnFacebookActivity share = (ShareOnFacebookActivity) host.current();
        assertEquals("Nyhed", share.getIntent().getStringExtra("name"));
        assertEquals("http://127.0.0.1/Page/News", share.getIntent().getStringExtra("link"));
        assertEquals("Nye racercykler", share.getIntent().getStringExtra("linkDescription"));
        assertEquals(AppHost.DOMAIN + "/Content/Icons/news@2x.png", share.getIntent().getStringExtra("picture"));
        Intent shared = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals("http://127.0.0.1/Page/News", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The result goes to the share screen, not to main. With OK the app shows its success
        // toast and returns to the main screen.
        shadowOf(share).receiveResult(shared, Activity.RESULT_OK, null);
        host.idle();
        assertEquals(main.getString(R.string.facebook_sharing_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof TabViewsActivity);
    }

    @Test
    public void pickedImageComesBackToThePageAsAJpegWithinItsSizes() throws Exception {
        startWithBranch(1);
        WebView home = page(main, "/Branch/Home");

        // Asks for an image of at most 640 × 640 at JPEG quality 70, with id 42 to be sent back.
        send(home, "openFileDialog", "{\"id\":42,\"maxWidth\":640,\"maxHeight\":640,\"quality\":70}");
        Intent pick = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The photo is 1200 × 900. Scaled to fit 640 × 640 with its shape kept, it becomes 640 ×
        // 480, because 640/1200 is the smaller factor and 900 × 640/1200 = 480.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(1200, 900)));

        // The reply may come later than the result, so the test waits until one arrives.
        host.pump(() -> sentToPage(home, "selectedFileBase64") != null);
        JsonObject file = sentToPage(home, "selectedFileBase64").getAsJsonObject();
        assertEquals("42", file.get("id").getAsString());
        byte[] jpeg = Base64.decode(file.get("fileBase64").getAsString(), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker; & 0xFF turns the signed byte into 0..255
        // for the comparison.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    public void cancelledShareEndsTheShareScreenWithoutAToast() throws Exception {
        startWithBranch(1);
        installShareApp();

        send(page(main, "/Branch/Home"), "sharePushMessageToFacebook", SHARE);
        Activity share = host.current();
        // A cancelled share shows no toast, and the share screen finishes with main back in front.
        shadowOf(share).receiveResult(host.outsideIntents.get(host.outsideIntents.size() - 1), Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(share.isFinishing() && host.current() == main);
    }

    /** An app that takes shared text, as the Facebook app does. */
    private static void installShareApp() throws Exception {
        // ACTION_SEND with the DEFAULT category and text/plain is what a plain-text share intent
        // needs in order to resolve to this activity.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(facebook, filter);
    }

    /** A photo in the device's storage, as the picker hands it back. */
    private static Uri photo(int width, int height) throws Exception {
        // A solid-colour bitmap saved as a JPEG at quality 90 under a fixed name in the cache dir,
        // so each call overwrites the last photo.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        File file = new File(AppHost.app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
