/*
 * Calls BranchService and PDFInformationService directly on a started app against the local
 * backend, and checks what they store and what they pass to their listeners. Each test first
 * chooses a branch as a new device would, or changes the backend's data or answers, then starts
 * the calls and pumps the host until every listener it waits for has been called. The listeners
 * record their results in small arrays, because anonymous classes can only capture effectively
 * final locals.
 */
package com.lanvetix.landabex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvetix.landabex.dal.BusinessRepository;
import com.lanvetix.landabex.event.CompleteEventListener;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.model.Business;
import com.lanvetix.landabex.model.branch.Branch;
import com.lanvetix.landabex.model.pdf.PDFInformation;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.fragment.WebPageTestBase;

import org.apache.http.Header;
import org.junit.Test;

/** The public calls that no screen reaches, made by a started app. */
public class BranchServiceTest extends WebPageTestBase {

    @Test
    public void publicCallsStoreTheBranchAndThePdfInformationAndTheBusinessIsKept() throws Exception {
        selectBranchOnNewDevice(2);
        Context context = AppHost.app();
        // One flag per call: the two requests run at the same time, and pump waits for both.
        boolean[] done = new boolean[2];
        BranchService.getBranchService(context).getCurrentBranchInformationService(new CompleteEventListener() {
            @Override
            public void onCompleted() {
                done[0] = true;
            }
        });
        PDFInformationService.getPDFInformationService(context).getPDFInformationService("/BranchApi/GetPDFInformation?documentId=14",
                new CompleteEventListener() {
                    @Override
                    public void onCompleted() {
                        done[1] = true;
                    }
                });
        // pump fails the test after 15 seconds if either listener is never called.
        host.pump(() -> done[0] && done[1]);

        Branch branch = BranchService.getBranchService(context).getBranch();
        assertEquals("Odense", branch.name);
        assertEquals("Vestergade 5, 5000 Odense C", branch.address);
        assertEquals("+4566123456", branch.phoneNumber);
        assertEquals(55.3959, branch.latitude, 1e-9);
        assertEquals(10.3846, branch.longitude, 1e-9);
        PDFInformation pdf = PDFInformationService.getPDFInformationService(context).getPDFInformation();
        assertEquals("14_Tilbud.pdf", pdf.getPdfFileName());
        assertEquals("/Files/Documents/14_Tilbud.pdf", pdf.getPdfDownloadUrl());
        assertEquals("/Content/Icons/documents@2x.png", pdf.getCoverImageUrl());

        // The business is stored through ComplexPreferences under the name landaBexObjectStorage;
        // reading it back through the repository must give the saved flag.
        BusinessRepository businesses = BusinessRepository.getBusinessRepository(
                ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE));
        Business business = new Business();
        business.shouldShowBranchSelectionMenu = true;
        businesses.saveBusiness(business);
        assertTrue(businesses.getBusiness().shouldShowBranchSelectionMenu);
    }

    @Test
    public void failuresReachTheListenerAndAMajorUpdateIsRecorded() throws Exception {
        // Before any login the backend refuses the call.
        Throwable[] failure = new Throwable[1];
        BranchService.getBranchService(AppHost.app()).getCurrentBranchInformationService(new CompleteEventListener() {
            @Override
            public void onFailure(Throwable throwable) {
                failure[0] = throwable;
            }
        });
        // Waits until the refusal reaches onFailure.
        host.pump(() -> failure[0] != null);

        selectBranchOnNewDevice(1);
        // From here on, the backend marks its answers with a major update for app versions below
        // 2.0, and the listener receives the answer's headers through onUpdateVersion.
        backend.setMajorUpdateBelow("2.0");
        Header[][] received = new Header[1][];
        BranchService.getBranchService(AppHost.app()).getCurrentBranchInformationService(new CompleteEventListener() {
            @Override
            public void onUpdateVersion(Header[] headers) {
                received[0] = headers;
            }
        });
        host.pump(() -> received[0] != null);

        // The message is the value of the Major-Update header; the service must also have stored
        // it in VersionControl, together with the major-update flag.
        String message = ServiceUtil.getHeaderHashMap(received[0]).get("Major-Update");
        assertTrue(message.startsWith("Der er kommet en ny version"));
        assertTrue(VersionControlService.getVersionControlService(AppHost.app()).getVersionControl().hasMajorUpdate);
        assertEquals(message, VersionControlService.getVersionControlService(AppHost.app()).getVersionControl().messageVersion);
        // The branch is still unset after these calls.
        assertNull(BranchService.getBranchService(AppHost.app()).getBranch());
    }

    @Test
    public void answersThatDoNotReadAsTheModelReachTheListenerAsFailures() throws Exception {
        // The business data is served with the latitude as the text "ukendt" in place of a number,
        // so the branch answer cannot be read as a Branch.
        serveDataWith("business.json", "\"latitude\": 55.3959,\n      \"longitude\": 10.3846,\n      \"menu\"",
                "\"latitude\": \"ukendt\",\n      \"longitude\": 10.3846,\n      \"menu\"");
        selectBranchOnNewDevice(2);
        Throwable[] failures = new Throwable[2];
        BranchService.getBranchService(AppHost.app()).getCurrentBranchInformationService(new CompleteEventListener() {
            @Override
            public void onFailure(Throwable throwable) {
                failures[0] = throwable;
            }
        });
        // The map locations' address answers with a list, which is no PDF information.
        PDFInformationService.getPDFInformationService(AppHost.app()).getPDFInformationService("/BranchApi/GetMapLocationsForAppUser",
                new CompleteEventListener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        failures[1] = throwable;
                    }
                });
        // Both calls must fail through onFailure, and the branch answer that could not be read
        // stores no branch.
        host.pump(() -> failures[0] != null && failures[1] != null);
        assertNull(BranchService.getBranchService(AppHost.app()).getBranch());
    }
}
