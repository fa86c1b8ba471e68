/*
 * Robolectric tests for the certificate workflow. Each test signs in through MainActivity, takes
 * the intent it starts, and builds CertificateActivity from that intent. A request moves from
 * submitted to draft, in review, reviewed, approved and issued, with each step taken in a
 * different role's session. Steps by other accounts are posted with Screen.elsewhere, so the
 * screen under test must either show the newer state or be refused by the server. A server process
 * is started before and destroyed after each test, and WorkManager is replaced by its test version
 * before any activity is built.
 */
package com.zalvetor.app;

import static com.zalvetor.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Staff certificates and the applicant portal, through CertificateActivity as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class CertificateActivityTest {
    private Process server;

    @Before public void start() throws Exception {
        server = server();
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }
    @After public void stop() { server.destroy(); }

    /** Signs in as the user, then opens Certificates from the app drawer (or the applicant's organisation). */
    private static CertificateActivity open(String email, String password, String entry) {
        // Cookies are cleared first, so each call starts a new session for the given user instead
        // of reusing the previous one. The method returns once the request button is shown.
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity main = signIn(email, password);
        if (entry == null) { click(main, "Open app drawer"); click(main, "Certificates"); } else click(main, entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CertificateActivity activity = Robolectric.buildActivity(CertificateActivity.class, intent).setup().get();
        awaitText(activity, "+ Request certificate");
        return activity;
    }

    /**
     * Every state change asks for confirmation; after Confirm the method waits until the status
     * line shows the new state.
     */
    private static void step(CertificateActivity activity, String button, String status) {
        click(activity, button); press("Confirm");
        awaitText(activity, "Status: " + status);
    }

    @Test public void staffRequestIsPreparedReviewedApprovedIssuedAndDownloaded() throws Exception {
        CertificateActivity writer = open("writer@harbor.test", "write-pass", null);
        // The writer has no Queue, unlike the admin, reviewer and approver used below.
        assertFalse(texts(root(writer)).contains("Queue"));
        click(writer, "+ Request certificate");
        shows(writer, "Certificate of Employment");
        type(writer, "Purpose", "Visa application");
        click(writer, "Submit request");
        // With only the purpose filled in, the form refuses to submit and names the missing
        // fields.
        assertTrue(dialogShows("Complete category, subject and purpose."));
        press("OK");
        type(writer, "Recipient or subject name", "Carl Contributor");
        click(writer, "Submit request");
        awaitText(writer, "Request submitted. Its status will appear in Certificates.");
        press("OK");
        awaitText(writer, "Carl Contributor · submitted");

        CertificateActivity admin = open("admin@harbor.test", "admin-pass", null);
        click(admin, "Queue");
        awaitText(admin, "Certificate of Employment");
        // A row's text is the subject line and the request number joined by a newline, so the
        // click must match both.
        click(admin, "Carl Contributor · submitted\nCRT-2026-00001");
        // The chooser's item at position 1 is taken. The PDF checked at the end names a residence
        // certificate, so that is the template this position selects.
        click(admin, "Prepare certificate draft");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        awaitText(admin, "Status: draft");
        step(admin, "Submit draft for review", "in review");
        // The admin who sent the draft for review is not offered Accept review.
        assertFalse(texts(root(admin)).contains("Accept review"));

        CertificateActivity reviewer = open("reviewer@harbor.test", "review-pass", null);
        click(reviewer, "Queue");
        awaitText(reviewer, "Carl Contributor · in review");
        click(reviewer, "Carl Contributor · in review");
        click(reviewer, "Return for changes");
        type(reviewer, "Reason for return", "typo");
        press("Return");
        // "typo" has four characters, one short of the five the dialog asks for, so Return is
        // refused.
        assertTrue(dialogShows("Write a reason of at least five characters."));
        press("OK");
        step(reviewer, "Accept review", "reviewed");

        CertificateActivity approver = open("approver@harbor.test", "approve-pass", null);
        click(approver, "Queue");
        awaitText(approver, "Carl Contributor · reviewed");
        click(approver, "Carl Contributor · reviewed");
        step(approver, "Approve certificate", "approved");

        admin = open("admin@harbor.test", "admin-pass", null);
        click(admin, "Queue");
        awaitText(admin, "Carl Contributor · approved");
        click(admin, "Carl Contributor · approved");
        step(admin, "Issue certificate", "issued");
        click(admin, "Download certificate PDF");
        CertificateActivity downloading = admin;
        // The PDF is fetched in the background, so the test waits until an activity has been
        // started. That intent wraps the viewing intent in EXTRA_INTENT.
        await(() -> shadowOf(downloading).peekNextStartedActivity() != null);
        Intent view = shadowOf(admin).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.zalvetor.app.nativefiles/cache/certificates/certificate.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // ISO-8859-1 maps each byte to one char, so the PDF header and its text can be searched as
        // a string.
        String pdf = new String(Files.readAllBytes(new File(admin.getCacheDir(), "certificates/certificate.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Certificate of Residence") && pdf.contains("This certifies that Carl Contributor"));
    }

    /**
     * Another session prepares cert-1 and sends it for review. After this reviewer opens it, a
     * second reviewer accepts it, so this reviewer's Accept must show the server's refusal.
     */
    @Test public void aStepThatIsNoLongerTheUsersIsRefusedWithTheServersMessage() throws Exception {
        for (String step : new String[]{"prepare", "submit-review"})
            elsewhere("admin@harbor.test", "admin-pass", "/api/certificate-" + step, "{\"id\":\"cert-1\",\"template_id\":\"tpl-employment\",\"note\":\"\"}");
        CertificateActivity reviewer = open("reviewer@harbor.test", "review-pass", null);
        click(reviewer, "Queue");
        awaitText(reviewer, "Carl Contributor · in review");
        click(reviewer, "Carl Contributor · in review");
        elsewhere("reviewer2@harbor.test", "review-pass", "/api/certificate-review", "{\"id\":\"cert-1\",\"decision\":\"accept\",\"note\":\"\"}");
        click(reviewer, "Accept review"); press("Confirm");
        awaitText(reviewer, "You cannot take this step on the request in its current status.");
    }

    /**
     * The applicant reaches certificates through an organisation row on the home screen and must
     * type the certificate type before the request is accepted.
     */
    @Test public void applicantRequestsATypedCertificateAndDownloadsItWhenIssued() throws Exception {
        CertificateActivity applicant = open("applicant@mail.test", "apply-pass", "Harbor City Council");
        shows(applicant, "No requests here yet");
        click(applicant, "+ Request certificate");
        type(applicant, "Recipient or subject name", "Alex Applicant");
        type(applicant, "Purpose", "Tenancy agreement");
        click(applicant, "Submit request");
        assertTrue(dialogShows("Enter the certificate type."));
        press("OK");
        type(applicant, "Certificate type", "Certificate of Residence");
        click(applicant, "Submit request");
        awaitText(applicant, "Alex Applicant · submitted");
        // The new request's id is read from the admin queue at index 1. The loop then runs every
        // remaining step for it, in order, in each role's session.
        String id = elsewhere("admin@harbor.test", "admin-pass", "/api/certificate-list?scope=queue", null).getJSONArray("applications").getJSONObject(1).getString("id");
        for (String[] call : new String[][]{{"admin@harbor.test", "admin-pass", "prepare", "\"template_id\":\"tpl-residence\""},
                {"admin@harbor.test", "admin-pass", "submit-review", "\"note\":\"\""}, {"reviewer@harbor.test", "review-pass", "review", "\"decision\":\"accept\""},
                {"approver@harbor.test", "approve-pass", "approve", "\"decision\":\"approve\""}, {"admin@harbor.test", "admin-pass", "issue", "\"note\":\"\""}})
            elsewhere(call[0], call[1], "/api/certificate-" + call[2], "{\"id\":\"" + id + "\"," + call[3] + "}");
        // The request is opened and then left for the list, so the list loads again and shows the
        // issued state.
        click(applicant, "Alex Applicant · submitted");
        click(applicant, "‹ All certificates");
        awaitText(applicant, "Alex Applicant · issued");
        click(applicant, "Alex Applicant · issued");
        click(applicant, "Download certificate PDF");
        await(() -> shadowOf(applicant).peekNextStartedActivity() != null);
        Intent view = shadowOf(applicant).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
    }
}
