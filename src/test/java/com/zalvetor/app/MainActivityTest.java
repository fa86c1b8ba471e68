/*
 * Robolectric tests that drive MainActivity through the Screen helpers against a fresh server
 * process per test and assert on the texts in its view tree. Most tests start with signIn for a
 * role and wait with awaitText wherever the screen changes after a background request. Where the
 * app acts after a delay, the test advances the main looper past it. Where it hands off to another
 * app, the test reads the started intent from the activity's shadow and, for pickers, feeds a
 * result back. WorkManager is replaced by its test version before each test.
 */
package com.zalvetor.app;

import static com.zalvetor.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The workspace jobs, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started before and destroyed after each test; the search test also destroys it midway to
     * produce the connection error.
     */
    private Process server;

    @Before public void start() throws Exception {
        server = server();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }
    @After public void stop() { server.destroy(); }

    private static List<String> shown(Activity activity) { return texts(root(activity)); }

    /**
     * A second activity is built after signIn to show that the stored cookie alone restores the
     * workspace at launch.
     */
    @Test public void launchShowsSignInWhenSignedOutAndWorkspaceWhenTheSessionIsStored() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(first, "Microsoft sign in or other options");
        signIn("reviewer@harbor.test", "review-pass");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(again, "Your workspace");
        shows(again, "Harbor City Council · reviewer");
    }

    /**
     * This account needs a second factor. The right password leads to a code prompt, Cancel
     * returns to the sign-in form, and only the mailed code finishes sign-in.
     */
    @Test public void passwordSignInChecksFieldsPasswordAndVerificationCode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(activity, "Microsoft sign in");
        click(activity, "Sign in");
        assertTrue(dialogShows("Enter your email and password."));
        press("OK");
        type(activity, "Email address", "mfa@lakeside.test"); type(activity, "Password", "wrong");
        click(activity, "Sign in");
        awaitText(activity, "The email or password is not correct.");
        press("OK");
        type(activity, "Password", "code-pass"); click(activity, "Sign in");
        awaitText(activity, "Verification code");
        click(activity, "Cancel");
        shows(activity, "Microsoft sign in or other options");
        type(activity, "Password", "code-pass"); click(activity, "Sign in");
        awaitText(activity, "Verify");
        // "000000x" has seven characters including a letter, and it is reported as not correct.
        type(activity, "Six-digit code", "000000x"); click(activity, "Verify");
        awaitText(activity, "The verification code is not correct.");
        press("OK");
        // mailedCode() supplies the code that goes with this sign-in.
        type(activity, "Six-digit code", mailedCode()); click(activity, "Verify");
        awaitText(activity, "Your workspace");
        shows(activity, "Lakeside Archive · contributor");
    }

    @Test public void webSignInEntersTheWorkspaceOnceThePageSetsTheSession() throws Exception {
        // An app closed with the sign-in page open stops checking the session.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        awaitText(closed.get(), "Microsoft sign in");
        click(closed.get(), "Microsoft sign in or other options");
        closed.pause().stop().destroy();
        // Advancing the main looper four seconds after destroy, then finding nothing scheduled
        // (next task time zero), shows that the closed activity left no repeating check behind.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(activity, "Microsoft sign in");
        click(activity, "Microsoft sign in or other options");
        // Back to app returns to the native form, and the next tap opens the page again for the
        // real check.
        click(activity, "‹  Back to app");
        shows(activity, "Microsoft sign in or other options");
        click(activity, "Microsoft sign in or other options");
        WebView page = webView(root(activity));
        // The WebView here records what it loads, so the test checks the last URL and posts the
        // form itself below.
        assertEquals(ApiClient.server() + "/login", shadowOf(page).getLastLoadedUrl());
        // The host's part: the page's form posts and the WebView keeps the cookie it sets.
        HttpURLConnection form = (HttpURLConnection) new URL(ApiClient.server() + "/login").openConnection();
        // The redirect is not followed, so the status and Set-Cookie read below belong to the form
        // post's own answer.
        form.setDoOutput(true); form.setInstanceFollowRedirects(false);
        try (OutputStream out = form.getOutputStream()) { out.write("email=writer%40harbor.test&password=write-pass".getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, form.getResponseCode());
        CookieManager.getInstance().setCookie(ApiClient.server(), form.getHeaderField("Set-Cookie"));
        // Two seconds of looper time lets the activity's session check notice the cookie copied
        // into CookieManager.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        awaitText(activity, "Your workspace");
        shows(activity, "Harbor City Council · contributor");
    }

    /**
     * Depth-first search for the first WebView in the tree; it returns null when there is none.
     */
    private static WebView webView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A review card on home opens its document, which is shown by the status and version line and
     * the file name.
     */
    @Test public void homeShowsCountsAppsAndReviewCardsThatOpenTheirDocument() {
        MainActivity activity = signIn("admin@harbor.test", "admin-pass");
        List<String> home = shown(activity);
        assertTrue(home.contains("Harbor City Council · admin"));
        assertTrue(home.contains("28 documents  ·  4 folders"));
        assertTrue(home.containsAll(List.of("Search documents", "Scan", "Upload", "Sillage AI", "Certificates", "Waiting for review")));
        click(activity, "Street Lighting Maintenance Contract");
        awaitText(activity, "in_review · Version 1");
        shows(activity, "street-lighting.docx");
    }

    @Test public void findDocumentsSearchesFiltersPagesAndRetries() {
        MainActivity activity = signIn("admin@harbor.test", "admin-pass");
        click(activity, "Documents");
        shows(activity, "Find the document you need");
        type(activity, "Title, reference or document text", "contract");
        // Typing alone shows no results; advancing the main looper by 350 ms lets the delayed
        // search run.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        awaitText(activity, "4 matching documents");
        shows(activity, "CON-2026-012 · draft");
        type(activity, "Title, reference or document text", "no such words");
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        awaitText(activity, "No matching documents.");
        type(activity, "Title, reference or document text", "");
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        // An empty query lists all 28 documents, split over two pages.
        awaitText(activity, "28 matching documents");
        shows(activity, "Page 1 of 2");
        click(activity, "Next");
        awaitText(activity, "Page 2 of 2");
        click(activity, "Previous");
        awaitText(activity, "Page 1 of 2");
        click(activity, "Search options");
        // Opening Search options must keep the current page, which the wait below confirms.
        shows(activity, "Search in", "Status", "Order", "Folder");
        awaitText(activity, "Page 1 of 2");
        // With the server gone, the next page request cannot connect, and ApiClient's connection
        // message appears beside Retry search.
        server.destroy();
        click(activity, "Next");
        awaitText(activity, "Retry search");
        shows(activity, "Could not reach eDossier. Check your connection and retry.");
    }

    @Test public void documentDetailShowsTextPreviewDownloadsAndShares() throws Exception {
        MainActivity activity = signIn("admin@harbor.test", "admin-pass");
        click(activity, "Documents"); click(activity, "Browse all documents");
        awaitText(activity, "Remote Work Policy");
        click(activity, "Open document Remote Work Policy");
        awaitText(activity, "Share document");
        shows(activity, "published · Version 1", "remote-work-policy.pdf", "First-page preview");
        // The extracted text is expected as the text right after the file name in the screen's
        // text order.
        assertTrue(shown(activity).get(shown(activity).indexOf("remote-work-policy.pdf") + 1).startsWith("Staff may work remotely"));
        // The preview is decoded in the background, so the test waits until an ImageView in that
        // column has a drawable.
        await(() -> imageOf(activity) != null);
        click(activity, "Download original");
        // Download asks the system to create a document. The result below hands back a temp file's
        // Uri, and the app writes the original to it.
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File target = File.createTempFile("saved", ".pdf");
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        awaitText(activity, "Document saved");
        press("OK");
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // The save intent is cleared so that the share chooser is the next started activity.
        shadowOf(activity).clearNextStartedActivities();
        click(activity, "Share document"); press("Create link");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline, then a link under /share/ on the server
        // address.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Remote Work Policy\n" + ApiClient.server() + "/share/"));
    }

    /**
     * Looks among the siblings of the First-page preview label for an ImageView whose drawable is
     * set; it returns null until the preview has loaded.
     */
    private static ImageView imageOf(Activity activity) {
        android.view.ViewGroup column = (android.view.ViewGroup) find(root(activity), "First-page preview").getParent();
        for (int i = 0; i < column.getChildCount(); i++)
            if (column.getChildAt(i) instanceof ImageView && ((ImageView) column.getChildAt(i)).getDrawable() != null) return (ImageView) column.getChildAt(i);
        return null;
    }

    @Test public void uploadStoresTheFileAndOpensTheNewDocument() throws Exception {
        MainActivity activity = signIn("writer@harbor.test", "write-pass");
        click(activity, "Upload");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File file = File.createTempFile("notes", ".txt");
        // "Long meeting notes. " is 20 characters, so 200 repeats give 4,000 bytes of text.
        Files.write(file.toPath(), ("Long meeting notes. ".repeat(200)).getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(dialogShows("Upload document"));
        type(activity, "Document title (optional)", "Meeting notes");
        press("Upload");
        // After the upload the new document opens as a draft at version 1.
        awaitText(activity, "draft · Version 1");
        shows(activity, "Meeting notes", "Read all extracted text", "Submit for review");
        click(activity, "Submit for review"); press("Submit");
        awaitText(activity, "Submitted for review.");
    }

    @Test public void reviewAndFinalApprovalTasksAreDecidedAndLeaveTheList() {
        MainActivity reviewer = signIn("reviewer@harbor.test", "review-pass");
        click(reviewer, "Tasks");
        awaitText(reviewer, "Review required");
        click(reviewer, "Street Lighting Maintenance Contract");
        click(reviewer, "Read document");
        awaitText(reviewer, "Return to review");
        // The reader screen has to be left before the decision buttons are used.
        click(reviewer, "Return to review");
        click(reviewer, "Approve"); press("Confirm");
        awaitText(reviewer, "All caught up");
        click(reviewer, "Open app drawer"); click(reviewer, "Sign out");
        awaitText(reviewer, "Microsoft sign in");
        MainActivity approver = signIn("approver@harbor.test", "approve-pass");
        click(approver, "Tasks");
        awaitText(approver, "Final approval");
        click(approver, "Street Lighting Maintenance Contract");
        // A two-character note is refused for Return; the full sentence below is accepted.
        type(approver, "Decision note (required to return)", "no");
        click(approver, "Return");
        assertTrue(dialogShows("Enter a return reason."));
        press("OK");
        type(approver, "Decision note (required to return)", "Add the response times table.");
        click(approver, "Return"); press("Confirm");
        awaitText(approver, "All caught up");
    }

    @Test public void assistantChecksTheQuestionAndOpensCitedSources() {
        MainActivity activity = signIn("reviewer@harbor.test", "review-pass");
        click(activity, "Sillage AI");
        // "hi" has two characters, one short of the three the dialog asks for.
        type(activity, "Ask a question about your documents", "hi");
        click(activity, "Ask Sillage");
        assertTrue(dialogShows("Enter a question of at least three characters."));
        press("OK");
        type(activity, "Ask a question about your documents", "How soon are travel expenses reimbursed?");
        click(activity, "Ask Sillage");
        awaitText(activity, "Open source: Travel Expense Policy");
        shows(activity, "Travel expenses are reimbursed within 30 days of a complete claim. (Travel Expense Policy)");
        click(activity, "Open source: Travel Expense Policy");
        awaitText(activity, "travel-expense-policy.pdf");
    }

    @Test public void notificationsShowEventsOpenThemAndMarkAllRead() {
        MainActivity activity = signIn("admin@harbor.test", "admin-pass");
        click(activity, "Notifications");
        // A leading ● marks an unread item; the OCR item has no mark, so it was already read.
        assertTrue(shown(activity).containsAll(List.of("3 unread updates", "● An overdue workflow task needs attention", "● Email attachments received for processing",
            "● Your document was returned for correction", "Document OCR and indexing completed")));
        // This kind of item opens no screen and only shows a dialog.
        click(activity, "● Email attachments received for processing");
        assertTrue(dialogShows("Email intake is available in the eDossier web workspace."));
        press("OK");
        click(activity, "● Your document was returned for correction");
        awaitText(activity, "retention-schedule.pdf");
        // Each opened item leaves the list, so the test returns through Apps to reopen it.
        click(activity, "Apps"); click(activity, "Notifications");
        click(activity, "● An overdue workflow task needs attention");
        awaitText(activity, "All caught up");
        click(activity, "Apps"); click(activity, "Notifications");
        click(activity, "Mark all read");
        awaitText(activity, "0 unread updates");
        // The count is still zero after a refresh, so the read state came back from the server and
        // not only from the screen.
        click(activity, "Refresh notifications");
        awaitText(activity, "0 unread updates");
    }

    @Test public void drawerAndTabsNavigateAndCertificatesFollowTheModule() {
        MainActivity admin = signIn("admin@harbor.test", "admin-pass");
        click(admin, "Tasks");
        awaitText(admin, "All caught up");
        click(admin, "Open app drawer");
        shows(admin, "Apps", "Certificates", "Sillage AI");
        click(admin, "Certificates");
        // Certificates opens a separate activity, checked through the class of the started intent.
        assertEquals(CertificateActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
        click(admin, "Home");
        shows(admin, "Your workspace");
        click(admin, "Sign out");
        await(() -> shown(admin).contains("Microsoft sign in or other options"));
        MainActivity other = signIn("mfa@lakeside.test", "code-pass");
        // This second account's home shows no Certificates item.
        assertFalse(shown(other).contains("Certificates"));
    }

    @Test public void scanAndUploadNeedAnUploadFolderExceptForAdmins() {
        MainActivity approver = signIn("approver@harbor.test", "approve-pass");
        // The approver's home has no Upload card, and Scan only shows a dialog. The reviewer's
        // Scan below starts ScanActivity for a result.
        assertFalse(shown(approver).contains("Upload"));
        click(approver, "Scan");
        assertTrue(dialogShows("Your account has no folder with upload access."));
        press("OK");
        click(approver, "Open app drawer"); click(approver, "Sign out");
        awaitText(approver, "Microsoft sign in");
        MainActivity reviewer = signIn("reviewer@harbor.test", "review-pass");
        click(reviewer, "Scan");
        assertEquals(ScanActivity.class.getName(), shadowOf(reviewer).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * After sign-out the server must have no cookie left and alerts must be off, so a new launch
     * lands on sign-in.
     */
    @Test public void signOutEndsTheSessionClearsCookiesAndAlerts() {
        MainActivity activity = signIn("writer@harbor.test", "write-pass");
        click(activity, "Open app drawer"); click(activity, "Sign out");
        awaitText(activity, "Microsoft sign in or other options");
        assertFalse(NotificationWorker.enabled(activity));
        String cookie = CookieManager.getInstance().getCookie(ApiClient.server());
        assertTrue(cookie == null || cookie.isEmpty());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(again, "Microsoft sign in or other options");
    }

    @Test public void applicantHomeListsWorkspacesThatOpenTheirCertificates() {
        MainActivity activity = signIn("applicant@mail.test", "apply-pass");
        shows(activity, "Your certificates", "Harbor City Council", "River Valley College");
        click(activity, "River Valley College");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CertificateActivity.class.getName(), opened.getComponent().getClassName());
        // The row passes its organisation key in the applicant_org extra, here "river".
        assertEquals("river", opened.getStringExtra("applicant_org"));
    }

    /**
     * An open_document extra given at launch is kept through sign-in, and that document opens
     * afterwards.
     */
    @Test public void openDocumentExtraShowsThatDocumentAfterSignIn() {
        Intent intent = new Intent().putExtra("open_document", "doc-105");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitText(activity, "Microsoft sign in");
        type(activity, "Email address", "admin@harbor.test"); type(activity, "Password", "admin-pass");
        click(activity, "Sign in");
        awaitText(activity, "budget-2026.xlsx");
        // A later intent with another id switches the screen to that document.
        activity.onNewIntent(new Intent().putExtra("open_document", "doc-101"));
        awaitText(activity, "travel-expense-policy.pdf");
    }
}
