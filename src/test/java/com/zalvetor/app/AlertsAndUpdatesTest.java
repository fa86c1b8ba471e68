/*
 * Robolectric tests that check device alerts and app updates while driving MainActivity against a
 * server process from Screen.server(). Alert tests turn alerts on in the UI, then force the
 * periodic WorkManager job to run through the test driver and read what the shadow
 * NotificationManager holds. Update tests serve a small package file with a given version code and
 * package name, and register in the shadow package manager the package info reported for the
 * downloaded file and for the installed app, so the app's checks compare those. Each test assigns
 * server, which stop() destroys, so every test must start one.
 */
package com.zalvetor.app;

import static com.zalvetor.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** Device alerts (NotificationWorker) and app updates (AppUpdateManager) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndUpdatesTest {
    /**
     * This one application context is used for WorkManager, notifications and shared preferences
     * in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests that republish destroy the current process before publish() assigns a new one; stop()
     * ends whichever is current.
     */
    private Process server;

    /**
     * The test WorkManager runs forced work right away, which runAlertCheck relies on.
     */
    @Before public void start() { WorkManagerTestInitHelper.initializeTestWorkManager(app); }
    @After public void stop() { server.destroy(); }

    /**
     * Earlier notifications are cancelled first, so the returned list holds only what this run
     * posted. Marking constraints and the period delay as met makes the worker run now. The work
     * must already be enqueued, since element 0 is read without a check.
     */
    private List<Notification> runAlertCheck() throws Exception {
        app.getSystemService(NotificationManager.class).cancelAll();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("edossier_notification_check").get();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.get(0).getId());
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.get(0).getId());
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void deviceAlertsPostNewUnreadItemsOnceAndOpenNotifications() throws Exception {
        server = server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        awaitText(activity, "Microsoft sign in");
        type(activity, "Email address", "reviewer@harbor.test"); type(activity, "Password", "review-pass");
        click(activity, "Sign in");
        awaitText(activity, "Get eDossier alerts");
        press("Enable alerts");
        // The current button is kept so the wait below ends only once the refresh has replaced it
        // with a new view.
        View before = find(root(activity), "Refresh notifications");
        click(activity, "Refresh notifications");
        await(() -> find(root(activity), "Refresh notifications") != before);
        shows(activity, "Disable device alerts");
        // Nothing is posted for items that were already unread when alerts were enabled.
        assertTrue(runAlertCheck().isEmpty());
        // Another account submits a document through its own session, which creates new items for
        // this user. One summary notification follows, and an immediate rerun posts nothing more.
        elsewhere("writer@harbor.test", "write-pass", "/api/submit", "{\"id\":\"doc-103\"}");
        List<Notification> posted = runAlertCheck();
        assertEquals(1, posted.size());
        assertEquals("2 new updates are waiting in your workspace.", shadowOf(posted.get(0)).getContentText().toString());
        assertTrue(runAlertCheck().isEmpty());
        click(activity, "Home");
        // Android pauses the activity around a new intent, as tapping the alert does.
        controller.pause().newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent()).resume();
        awaitText(activity, "3 unread updates");
        click(activity, "Disable device alerts");
        // Disabling on screen must also clear the setting that NotificationWorker.enabled reads.
        assertFalse(NotificationWorker.enabled(activity));
        shows(activity, "Enable device alerts");
    }

    @Test public void aWorkerRunForAnotherUserMovesTheMarkWithoutAlerting() throws Exception {
        server = server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = signIn("reviewer@harbor.test", "review-pass");
        click(activity, "Notifications"); click(activity, "Enable device alerts");
        // A stored user id of 99 makes the saved mark belong to someone else. The run must then
        // take over the current user, 2 per the assertion below, without posting anything.
        app.getSharedPreferences("edossier_device_alerts", Context.MODE_PRIVATE).edit().putInt("user", 99).putInt("seen", 0).apply();
        assertTrue(runAlertCheck().isEmpty());
        assertEquals(2, app.getSharedPreferences("edossier_device_alerts", Context.MODE_PRIVATE).getInt("user", 0));
        assertTrue(runAlertCheck().isEmpty());
    }

    /** Publishes a package file on the stand-in and hands Android's reading of it to the package manager, as Android would parse it. */
    private File publish(int versionCode, String packageName, byte[] certificate) throws Exception {
        // Callers destroy any running server first, because this overwrites the field. The apk
        // bytes are what the server serves, so changing the file afterwards, as one test does,
        // makes the download fail the checksum.
        File apk = File.createTempFile("release", ".apk");
        Files.write(apk.toPath(), ("package " + packageName + " " + versionCode).getBytes(StandardCharsets.UTF_8));
        server = server("--apk", apk.getPath(), "--version-code", String.valueOf(versionCode), "--package", packageName);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName; archive.versionCode = versionCode; archive.signingInfo = signing(certificate);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/edossier-update.apk").getAbsolutePath(), archive);
        // The installed app is given signature bytes 1, 2, 3. Publishing with the same bytes makes
        // the signatures match, and any other bytes make them differ.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(new byte[]{1, 2, 3});
        return apk;
    }

    /**
     * Creates a SigningInfo holding one signature made from the given bytes, set through its
     * Robolectric shadow.
     */
    private static SigningInfo signing(byte[] certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(certificate)});
        return info;
    }

    /**
     * Signs in as a different user from the alert tests and opens Updates from Apps, which starts
     * a check.
     */
    private MainActivity checkFromApps() {
        MainActivity activity = signIn("writer@harbor.test", "write-pass");
        click(activity, "Apps"); click(activity, "Updates");
        return activity;
    }

    /**
     * Version 1 is reported as up to date. Version 2 with matching signature bytes offers install,
     * which must start ACTION_INSTALL_PACKAGE for the cached file through the app's content
     * provider Uri.
     */
    @Test public void updatesSayUpToDateOrInstallAVerifiedNewerVersion() throws Exception {
        publish(1, "com.zalvetor.app", new byte[]{1, 2, 3});
        MainActivity current = checkFromApps();
        awaitText(current, "This app is up to date.");
        server.destroy();
        publish(2, "com.zalvetor.app", new byte[]{1, 2, 3});
        MainActivity activity = checkFromApps();
        awaitText(activity, "Version 2 is ready.");
        press("Install update");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.zalvetor.app.nativefiles/cache/updates/edossier-update.apk", install.getData().toString());
    }

    /**
     * One blocked dialog is reused, and each Retry after republishing fails a different check:
     * first the checksum, then the signing certificate, then the package name.
     */
    @Test public void updateFailuresKeepTheAppBlockedWithRetry() throws Exception {
        File apk = publish(3, "com.zalvetor.app", new byte[]{1, 2, 3});
        Files.write(apk.toPath(), "changed after publishing".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = checkFromApps();
        awaitText(activity, "The update could not finish: Update checksum did not match.");
        assertTrue(dialogTexts().containsAll(List.of("Retry", "Download page", "Exit app")));
        press("Download page");
        assertEquals(AppUpdateManager.downloads() + "/mobile", shadowOf(activity).getNextStartedActivity().getDataString());
        // A freshly built activity still shows the failure, so the blocked state outlives the
        // activity that hit it.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(relaunched, "The update could not finish");
        server.destroy();
        publish(3, "com.zalvetor.app", new byte[]{9});
        press("Retry");
        awaitText(relaunched, "The update could not finish: Update signing certificate did not match.");
        server.destroy();
        publish(4, "com.other.app", new byte[]{1, 2, 3});
        press("Retry");
        awaitText(relaunched, "The update could not finish: The update feed does not match this app.");
    }

    /**
     * After a successful check, a new launch with version 2 published raises no update dialog,
     * while an explicit check from Apps still finds version 2.
     */
    @Test public void automaticChecksWaitFifteenMinutesAfterASuccessfulCheck() throws Exception {
        publish(1, "com.zalvetor.app", new byte[]{1, 2, 3});
        MainActivity activity = checkFromApps();
        awaitText(activity, "This app is up to date.");
        press("OK");
        server.destroy();
        publish(2, "com.zalvetor.app", new byte[]{1, 2, 3});
        Robolectric.buildActivity(MainActivity.class).setup();
        // The pause gives any check started by the new launch time to reach the server and post a
        // dialog before the assertion.
        Thread.sleep(500); await(() -> true);
        assertFalse(dialogShows("Update required"));
        click(activity, "Apps"); click(activity, "Updates");
        awaitText(activity, "Version 2 is ready.");
    }
}
