/*
 * Drives the documents tab as its page would. openDocuments grants storage, opens tab 2 and reads
 * the page's own document list. Each test then sends download, cancel or open events built from
 * entries of that list and reads each file's status from the app's last view-state message.
 * Downloads are saved in the app's files dir under PDFs/ and compared byte for byte with the
 * backend's data.
 */
package com.lanvetix.landabex.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.view.activity.MuPdfCustomActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The documents page's view state, downloads, cancelling and opening. */
public class WebViewFragmentDocumentsTest extends WebPageTestBase {

    /**
     * File names of the first and second entries in the page's list; the tests index documents 0
     * and 1 and expect these names.
     */
    private static final String PRICES = "12_Prisliste.pdf";
    private static final String HOURS = "13_Aabningstider.pdf";

    /**
     * page and documents are set by openDocuments, which every test calls first.
     */
    private WebView page;
    private JsonArray documents;

    @Test
    public void documentsPageDownloadsAndOpensADocument() throws Exception {
        openDocuments();
        // The request carries the page's whole list, and a document not yet fetched reports
        // NotYetDownloaded.
        send(page, "requestPDFDocumentsViewState", "{\"documents\":" + documents + "}");
        assertEquals("NotYetDownloaded", statusOf(page, PRICES));

        download(0);
        File saved = new File(AppHost.app().getFilesDir(), "PDFs/" + PRICES);
        // Files.mismatch returns -1 only when both files have the same size and bytes.
        assertEquals(-1, Files.mismatch(saved.toPath(), Paths.get("stubs/backend/data/Files/Documents/" + PRICES)));

        send(page, "openPDFDocument", documents.get(0).toString());
        MuPdfCustomActivity reader = (MuPdfCustomActivity) host.current();
        // Opening a downloaded document starts the PDF reader on the saved file's path.
        assertEquals(saved.getPath(), reader.getIntent().getData().getPath());
    }

    @Test
    public void cancelRemovesTheFileAndSendsCancelledAfterOk() throws Exception {
        openDocuments();
        download(0);

        send(page, "cancelPDFDownloading", documents.get(0).toString());
        // Cancelling a finished download removes the file at once. The status stays Downloaded
        // until OK is pressed and only then becomes Cancelled.
        assertFalse(new File(AppHost.app().getFilesDir(), "PDFs/" + PRICES).exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.cancel_download_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Downloaded", statusOf(page, PRICES));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("Cancelled", statusOf(page, PRICES));
    }

    @Test
    public void overTheDownloadLimitShowsTheBusyDialogAndSendsInitial() throws Exception {
        // Lowers the download limit in menu.json from 2 to 1, so a second download at the same
        // time goes over it.
        serveDataWith("menu.json", "\"maximumNumberOfDownloadOperations\": \"2\"", "\"maximumNumberOfDownloadOperations\": \"1\"");
        openDocuments();

        // The stand-in answers one request at a time under its own lock: holding it keeps the first download going.
        synchronized (backend) {
            send(page, "downloadPDFDocument", documents.get(0).toString());
            send(page, "downloadPDFDocument", documents.get(1).toString());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.busy_downloading_title), shadowOf(dialog).getTitle().toString());
            assertEquals("Downloading", statusOf(page, PRICES));
            // The document over the limit goes back to Initial, and its file is never saved, even
            // after the first download ends.
            assertEquals("Initial", statusOf(page, HOURS));
        }
        host.pump(() -> "Downloaded".equals(statusOf(page, PRICES)));
        assertFalse(new File(AppHost.app().getFilesDir(), "PDFs/" + HOURS).exists());
    }

    @Test
    public void downloadWaitsForTheNetworkAndReportsWhatTheBackendCannotServe() throws Exception {
        openDocuments();
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved and then set to null, so the app sees no connection. It is
        // restored before OK is pressed, and the same download then completes.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        send(page, "downloadPDFDocument", documents.get(0).toString());
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_message_no_internet_connection), shadowOf(offline).getMessage().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(() -> "Downloaded".equals(statusOf(page, PRICES)));

        // Reuses the second entry with a file name and URL the backend has no file for, and its
        // status must end as Failed.
        JsonObject removed = documents.get(1).getAsJsonObject();
        removed.addProperty("fileName", "15_Fjernet.pdf");
        removed.addProperty("downloadUrl", "/Files/Documents/15_Fjernet.pdf");
        send(page, "downloadPDFDocument", removed.toString());
        host.pump(() -> "Failed".equals(statusOf(page, "15_Fjernet.pdf")));
    }

    /** The main screen's documents tab, with the storage the documents need. */
    private void openDocuments() throws Exception {
        startWithBranch(1);
        // Storage permission and mounted external storage are set before the tab opens, so
        // downloads can be saved.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = openTab(2, "/Document/Index");
        documents = documentsOf(page);
    }

    /** The user taps the document's download button and the download completes. */
    private void download(int index) {
        // The file name is read first, so the pump waits on this document's own status.
        String fileName = documents.get(index).getAsJsonObject().get("fileName").getAsString();
        send(page, "downloadPDFDocument", documents.get(index).toString());
        host.pump(() -> "Downloaded".equals(statusOf(page, fileName)));
    }
}
