/*
 * Checks that the PDFs saved in the app's files folder stay in step with the backend's document
 * list. The first test plants files and restarts the process before the start screen runs. It then
 * sends the document page's bridge event and reads back each file's status. The second test plants
 * files and changes branch through the popover menu. Both tests read the folder directly, so the
 * start or the branch change must finish before they assert.
 */
package com.lanvetix.landabex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;
import com.lanvetix.landabex.view.fragment.WebPageTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The device's documents at start and on a branch change. */
public class DocumentServiceTest extends WebPageTestBase {

    /**
     * This is the folder the app saves into. File.list returns null when the folder is missing, so
     * an empty array means the folder exists but holds nothing.
     */
    private final File folder = new File(AppHost.app().getFilesDir(), "PDFs");

    @Test
    public void startRebuildsTheListFromTheFolderAndCleansUpWhatTheBackendNoLongerOffers() throws Exception {
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 1);
        // The backend no longer offers 14_Tilbud.pdf, so it is the file the start must delete.
        saveDocuments("12_Prisliste.pdf", "14_Tilbud.pdf");
        // The device starts the app's process with these files from an earlier run.
        AppHost.resetStatics();
        // Statics are reset first so that onCreate runs as in a fresh process and not on the state
        // left by earlier tests.
        AppHost.app().onCreate();

        host.launch(AppInitializeActivity.class);
        main = host.pumpUntil(TabViewsActivity.class);
        assertArrayEquals(new String[] {"12_Prisliste.pdf"}, folder.list());

        WebView page = openTab(2, "/Document/Index");
        JsonArray documents = documentsOf(page);
        send(page, "requestPDFDocumentsViewState", "{\"documents\":" + documents + "}");
        assertEquals("Downloaded", statusOf(page, "12_Prisliste.pdf"));
        assertEquals("NotYetDownloaded", statusOf(page, "13_Aabningstider.pdf"));

        // A checksum that does not match the saved file makes it count as not downloaded again,
        // even though the file is still in the folder.
        documents.get(0).getAsJsonObject().addProperty("md5Checksum", "0123456789abcdef0123456789abcdef");
        send(page, "requestPDFDocumentsViewState", "{\"documents\":" + documents + "}");
        assertEquals("NotYetDownloaded", statusOf(page, "12_Prisliste.pdf"));
    }

    @Test
    public void branchChangeDeletesAllDocuments() throws Exception {
        startWithBranch(1);
        saveDocuments("12_Prisliste.pdf", "13_Aabningstider.pdf");

        // The user picks "Skift afdeling" in the popover menu and chooses the other branch.
        main.getPopoverMenuProvider().getPopoverMenuAdapter().getView(1, null, null).performClick();
        host.idle();
        WebView page = page(host.current(), "/Branch/BranchSelection");
        host.navigate(page, AppHost.DOMAIN + "/Branch/SelectBranch?branchId=2");
        AppHost.fetch(page.getUrl());
        send(page, "closeBranchSelectionScreen", "{\"key\":\"OK\",\"isBranchChanged\":true}");

        host.pump(() -> host.current() instanceof TabViewsActivity && host.current() != main);
        assertArrayEquals(new String[0], folder.list());
    }

    /**
     * Files.copy refuses a target that already exists, so each name can be saved only once per
     * test.
     */
    private void saveDocuments(String... fileNames) throws Exception {
        folder.mkdirs();
        for (String fileName : fileNames) {
            Files.copy(Paths.get("stubs/backend/data/Files/Documents", fileName), new File(folder, fileName).toPath());
        }
    }
}
