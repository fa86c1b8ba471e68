/*
 * Drives ScanActivity under Robolectric with native graphics, launched from MainActivity's Scan
 * tab while the local Python server runs. Pages arrive as JPEG files picked through an import
 * intent, whose result is fed back through the shadow activity. The first test walks through
 * camera denial, a too-small page, adding, reordering, cropping and deleting pages, and saving a
 * draft. It then hands the result back to MainActivity. The second covers a camera that fails to
 * start and pressing Done with no pages.
 */
package com.zalvetor.app;

import static com.zalvetor.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Scanning: ScanActivity as the Scan tab opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {
    /**
     * Server process for the current test, started before each test and destroyed after it.
     */
    private Process server;

    @Before public void start() throws Exception {
        server = server();
        // Gives the application a test WorkManager so work the app enqueues has one to go to.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }
    @After public void stop() { server.destroy(); }

    /** A photo of a light page on a dark desk, saved as JPEG. */
    private static Uri photo(int width, int height, int shade) throws Exception {
        // shade sets the page's grey; both 235 and 200 are lighter than the desk drawn next.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.rgb(40, 44, 52));
        Paint paper = new Paint(); paper.setColor(Color.rgb(shade, shade, shade));
        // The page spans the middle 70% of the width and 80% of the height, leaving desk on every
        // side.
        canvas.drawRect(width * .15f, height * .1f, width * .85f, height * .9f, paper);
        File file = File.createTempFile("page", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return Uri.fromFile(file);
    }

    private static void importPage(ScanActivity scan, String button, Uri page) {
        click(scan, button);
        // The button starts an activity for a result; its intent is answered with RESULT_OK and
        // the photo URI as data, as a picker would.
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(page));
    }

    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // The condition is true at once, but await still idles the main looper once so the choice
        // takes effect.
        await(() -> true);
    }

    /** Opens Crop and drags the top-left corner; the 600x800 editor shows the 3:4 page edge to edge. */
    private static void cropTo(ScanActivity scan, float toX, float toY) {
        click(scan, "Crop");
        View editor = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Drag the four corners to the edges of the page");
        // Measuring and laying out by hand at 600x800 gives the editor a known size, so the touch
        // coordinates below map to fixed points.
        editor.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 600, 800);
        long now = SystemClock.uptimeMillis();
        // The press at (24, 32) is near the editor's top-left. The move and up events carry it to
        // (toX, toY) in the same 600x800 space.
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 24, 32, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test public void importedPagesAreReviewedCroppedAndSavedAsADraftThatOpens() throws Exception {
        MainActivity main = signIn("reviewer@harbor.test", "review-pass");
        click(main, "Scan");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Building with the exact intent MainActivity started lets its result be returned to
        // MainActivity at the end.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // setup() leads to the camera permission request; denying it through the callback must
        // show the import fallback.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shows(scan, "Camera permission was denied. Allow it to scan, or import an existing page.", "Allow camera");
        // A 300x380 photo must be refused as too small, while the 600x800 photo of the same shade
        // is accepted.
        importPage(scan, "Import page", photo(300, 380, 235));
        awaitText(scan, "The captured page is too small.");
        press("OK");
        importPage(scan, "Import page", photo(600, 800, 235));
        awaitText(scan, "Page 1 of 1 · Check the crop");
        click(scan, "+ Page");
        // Once a page exists, the import button is labelled just Import.
        importPage(scan, "Import", photo(600, 800, 200));
        awaitText(scan, "Page 2 of 2 · Check the crop");
        click(scan, "Page options"); choose(0);
        shows(scan, "Page 1 of 2 · Check the crop");
        // Dragging the top-left corner to (590, 790) crosses the other corners, so Apply must
        // refuse.
        cropTo(scan, 590, 790);
        press("Apply");
        assertTrue(dialogShows("Keep four corners around the page without crossing them."));
        press("OK");
        // (90, 80) is where photo() drew the page's top-left corner: 15% of 600 and 10% of 800.
        cropTo(scan, 90, 80);
        press("Apply");
        // Page 1 is moved later while its crop is still being applied; the crop follows the page.
        find(root(scan), "Page options").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Keeping the current Page options view lets the wait below end only when the screen has
        // been rebuilt with a new one.
        View moved = find(root(scan), "Page options");
        await(() -> find(root(scan), "Page options") != moved);
        shows(scan, "Page 2 of 2 · Check the crop");
        // Item 2 asks to delete the page and Delete confirms it.
        click(scan, "Page options"); choose(2); press("Delete");
        shows(scan, "Page 1 of 1 · Check the crop");
        click(scan, "Done");
        shows(scan, "Ready to save · One searchable PDF");
        type(scan, "Document title", "Signed lease");
        click(scan, "Save PDF and run OCR");
        awaitText(scan, "Scan saved");
        press("Open draft");
        // Open draft finishes ScanActivity; its result code and intent are then passed to
        // MainActivity by hand.
        assertTrue(scan.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The title "Signed lease" becomes a file name with the space replaced by a hyphen.
        awaitText(main, "Signed-lease.pdf");
        shows(main, "Signed lease", "draft · Version 1", "Text is processing or unavailable.");
    }

    @Test public void withoutAPageDoneAsksForOneAndTheCameraFailureStillOffersImport() {
        // With the permission granted, the activity tries the camera; under Robolectric that
        // fails, which exercises the failure path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = signIn("reviewer@harbor.test", "review-pass");
        click(main, "Scan");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        awaitText(scan, "Camera could not start");
        press("OK");
        click(scan, "Done");
        assertTrue(dialogShows("Scan or import a page first."));
        press("OK");
        // After the camera failure, both import and capture remain on screen.
        shows(scan, "Import", "●  Capture");
    }
}
