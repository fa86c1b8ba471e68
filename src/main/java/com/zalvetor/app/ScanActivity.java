/*
 * Runs a multi-page document scanner: a live CameraX preview is sampled every few hundred
 * milliseconds to find page corners, and a page is shot either by hand or automatically once the
 * corners hold still, or it is imported from the device. Each capture or import is decoded, turned
 * upright, perspective-cropped on the single camera thread and cached as a JPEG. The page then
 * comes back to the UI thread, where it can be reviewed, reordered, retaken, re-cropped or
 * deleted. Three index-aligned lists hold the cropped pages, their source files and their corners.
 * A final form picks a permitted folder and uploads the cropped pages as one document.
 */
package com.zalvetor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.transform.CoordinateTransform;
import androidx.camera.view.transform.ImageProxyTransformFactory;
import androidx.camera.view.transform.OutputTransform;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScanActivity extends AppCompatActivity {
    /**
     * Cap on pages: askCamera, startCamera and capture all refuse new pages at this count unless a
     * retake is pending through replacementIndex.
     */
    private static final int MAX_PAGES = 12;

    /**
     * One worker runs the frame analyzer, capture callbacks, import copying and crop
     * re-processing, so these jobs never overlap and run in submission order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService cameraThread = Executors.newSingleThreadExecutor();
    /**
     * pages, originals and detectedCorners are parallel: index i holds the cropped JPEG, the
     * uncropped source file and the normalized corners (or null) used for page i; added,
     * pageOptions and deleteSelected change all three together to keep them aligned.
     */
    private final ArrayList<File> pages = new ArrayList<>();
    private final ArrayList<File> originals = new ArrayList<>();
    private final ArrayList<float[]> detectedCorners = new ArrayList<>();
    /**
     * Spinner position n maps to folderIds n; the empty id is the root entry added only for
     * admins.
     */
    private final ArrayList<String> folderIds = new ArrayList<>();
    private final ArrayList<String> folderNames = new ArrayList<>();
    private ApiClient api;
    private ProcessCameraProvider provider;
    private ImageCapture imageCapture;
    private PreviewView preview;
    private MarkerOverlay overlay;
    private ImageView review;
    private TextView status;
    private TextView count;
    private LinearLayout thumbnails;
    private HorizontalScrollView thumbnailScroll;
    private LinearLayout actions;
    private LinearLayout form;
    private CheckBox automatic;
    private EditText title;
    private Spinner folders;
    private Button saveButton;
    /**
     * Written on the UI thread and read by the analyzer thread; while true it blocks a second
     * capture and any crop edit until the current page has been processed.
     */
    private volatile boolean capturing;
    /**
     * Handed from the analyzer thread to capture on the UI thread; lastCorners, steady and
     * lastAnalysis are touched only inside analyze on the single camera thread.
     */
    private volatile float[] latestCorners;
    private float[] lastCorners;
    private int steady;
    private long lastAnalysis;
    /**
     * selectedIndex stays -1 until the first review; replacementIndex of -1 means the next result
     * is appended, otherwise it overwrites that page.
     */
    private int selectedIndex = -1;
    private int replacementIndex = -1;
    /**
     * Launchers are registered as field initializers because registerForActivityResult has to be
     * called before the activity is started.
     */
    private final ActivityResultLauncher<String> permission =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { if (granted) startCamera(); else denied(); });
    /**
     * Copies the picked image into the cache on the camera thread, aborting once more than 10 MB
     * (10,485,760 bytes) has been read, then processes it with null corners so the whole image is
     * kept without a perspective crop.
     */
    private final ActivityResultLauncher<String> importPage =
        registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // The picker delivers null when the user backs out without choosing.
            if (uri == null) return;
            cameraThread.execute(() -> {
                File raw = new File(getCacheDir(), "import-" + System.nanoTime() + ".jpg");
                try {
                    try (InputStream input = getContentResolver().openInputStream(uri);
                         FileOutputStream output = new FileOutputStream(raw)) {
                        // Throwing inside the try-with-resources still closes the output stream,
                        // and the outer catch deletes the partial file.
                        if (input == null) throw new Exception("Could not read the selected page.");
                        byte[] buffer = new byte[8192]; long written = 0; int read;
                        while ((read = input.read(buffer)) != -1) {
                            written += read;
                            // The limit is checked before writing, so a file that crosses it is
                            // never fully written.
                            if (written > 10L * 1024 * 1024) throw new Exception("Page exceeds 10 MB.");
                            output.write(buffer, 0, read);
                        }
                    }
                    // The raw copy is kept as the page's original so the crop can be adjusted
                    // later from the uncropped image.
                    File scan = process(raw, null);
                    runOnUiThread(() -> added(scan, raw, null));
                } catch (final Exception ex) { raw.delete(); runOnUiThread(() -> problem(ex.getMessage())); }
            });
        });

    /**
     * The API client is created before loadFolders uses it, and build runs before askCamera
     * because starting the camera updates views made there.
     */
    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        api = new ApiClient(this);
        build();
        loadFolders();
        askCamera();
    }

    /**
     * Rounds to whole pixels, e.g. 50 dp at density 2.75 is 137.5, which becomes 138.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String label, Runnable action) { return NativeUi.button(this, label, false, action); }

    /**
     * Lays out a navy top bar, a camera area and a white bottom sheet. The camera area stacks the
     * preview, the marker overlay and the review image, and the review image is added last so it
     * covers the preview when shown. The sheet holds the status row, the thumbnail strip, the
     * auto-capture box, the action row and the hidden save form.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(NativeUi.PALE); setContentView(root);
        NativeUi.fitSystemBars(root);
        LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER_VERTICAL); nav.setPadding(dp(10), 0, dp(16), 0); nav.setBackgroundColor(NativeUi.NAVY); root.addView(nav);
        TextView back = NativeUi.text(this, "‹", 32, false, Color.WHITE); back.setGravity(Gravity.CENTER); back.setContentDescription("Back to workspace"); back.setOnClickListener(v -> finish());
        nav.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
        nav.addView(NativeUi.text(this, "Scan document", 18, true, Color.WHITE));

        // Zero height with weight 1 lets the camera area take all height the bar and sheet leave.
        FrameLayout camera = new FrameLayout(this); root.addView(camera, new LinearLayout.LayoutParams(-1, 0, 1)); camera.setBackgroundColor(Color.rgb(9, 26, 49));
        preview = new PreviewView(this); preview.setScaleType(PreviewView.ScaleType.FILL_CENTER); camera.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        overlay = new MarkerOverlay(this); camera.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        review = new ImageView(this); review.setBackgroundColor(Color.rgb(10, 31, 62)); review.setScaleType(ImageView.ScaleType.FIT_CENTER); camera.addView(review, new FrameLayout.LayoutParams(-1, -1)); review.setVisibility(View.GONE);

        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(16), dp(10), dp(16), dp(12)); sheet.setBackgroundColor(Color.WHITE); root.addView(sheet);
        LinearLayout statusRow = new LinearLayout(this); statusRow.setGravity(Gravity.CENTER_VERTICAL); sheet.addView(statusRow);
        status = NativeUi.text(this, "Align the whole page within the frame", 13, false, NativeUi.MUTED); statusRow.addView(status, new LinearLayout.LayoutParams(0, dp(42), 1));
        count = NativeUi.text(this, "0 / " + MAX_PAGES, 13, true, NativeUi.BLUE); count.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); statusRow.addView(count, new LinearLayout.LayoutParams(dp(68), dp(42)));
        thumbnailScroll = new HorizontalScrollView(this); thumbnailScroll.setHorizontalScrollBarEnabled(false);
        thumbnails = new LinearLayout(this); thumbnails.setGravity(Gravity.CENTER_VERTICAL); thumbnailScroll.addView(thumbnails); sheet.addView(thumbnailScroll); thumbnailScroll.setVisibility(View.GONE);
        // Auto capture starts on; analyze only triggers capture while this box is checked.
        automatic = new CheckBox(this); automatic.setText("Auto capture when steady"); automatic.setTextSize(13); automatic.setButtonTintList(ColorStateList.valueOf(NativeUi.BLUE)); automatic.setChecked(true); sheet.addView(automatic);
        actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL); sheet.addView(actions);

        form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); sheet.addView(form); form.setVisibility(View.GONE);
        title = new EditText(this); title.setHint("Document title"); title.setSingleLine(); form.addView(title);
        folders = new Spinner(this); form.addView(folders);
        saveButton = NativeUi.button(this, "Save PDF and run OCR", true, this::upload); form.addView(saveButton, NativeUi.spaced(this, 50, 0));
        buttonsLive();
    }

    /**
     * Replaces the whole action row with equal-width buttons, 50 dp tall with an 8 dp gap before
     * each one except the first.
     */
    private void row(Button... buttons) {
        actions.removeAllViews();
        for (int i = 0; i < buttons.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
            if (i > 0) params.leftMargin = dp(8);
            actions.addView(buttons[i], params);
        }
    }
    /**
     * Live-camera mode offers import, capture and finishing.
     */
    private void buttonsLive() {
        Button capture = NativeUi.button(this, "●  Capture", true, this::capture);
        row(button("Import", () -> importPage.launch("image/*")), capture, button("Done", this::finishScan));
    }
    /**
     * Review mode; "+ Page" goes back through askCamera, so it also honours the page cap.
     */
    private void buttonsReview() {
        row(button("Retake", this::retake), button("Crop", this::adjustCrop), NativeUi.button(this, "+ Page", true, this::askCamera), button("Done", this::finishScan));
    }

    /**
     * At the cap with no retake pending, the user goes straight to the save form instead of the
     * camera.
     */
    private void askCamera() {
        if (pages.size() >= MAX_PAGES && replacementIndex < 0) { finishScan(); return; }
        form.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else permission.launch(Manifest.permission.CAMERA);
    }
    /**
     * Import stays available without the camera permission.
     */
    private void denied() {
        status.setText("Camera permission was denied. Allow it to scan, or import an existing page.");
        row(button("Allow camera", this::askCamera), button("Import page", () -> importPage.launch("image/*")));
    }

    /**
     * Switches the UI to live mode at once, then binds the camera when the provider future
     * completes on the main thread. unbindAll runs first so repeated calls, such as each "+ Page",
     * do not stack use cases. Detected corners are stored as fractions of the analysis frame and
     * later scaled by the captured photo's size, which is why preview, capture and analysis all
     * request 4:3.
     */
    @SuppressWarnings("UnsafeOptInUsageError")
    private void startCamera() {
        // Same cap check as askCamera, since the permission callback can also reach this method.
        if (pages.size() >= MAX_PAGES && replacementIndex < 0) return;
        review.setVisibility(View.GONE); preview.setVisibility(View.VISIBLE); overlay.setVisibility(View.VISIBLE); automatic.setVisibility(View.VISIBLE);
        thumbnailScroll.setVisibility(View.GONE); buttonsLive(); status.setText("Align the whole page within the frame");
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                provider = future.get(); provider.unbindAll();
                Preview previewUseCase = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build();
                previewUseCase.setSurfaceProvider(preview.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                // RGBA output lets analyze read colour bytes directly, and rotation is enabled so
                // frames arrive upright, matching the EXIF-rotated photo that process produces.
                ImageAnalysis analysis = new ImageAnalysis.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setOutputImageRotationEnabled(true).build();
                analysis.setAnalyzer(cameraThread, this::analyze);
                // Binding to the activity lifecycle stops the camera with the activity; added and
                // finishScan unbind it while pages are reviewed.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, imageCapture, analysis);
            } catch (Exception ex) { problem("Camera could not start: " + ex.getMessage()); }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Frames closer than 260 ms to the last analyzed one are only closed, so detection runs at
     * most about four times a second. A kept frame is downsampled, passed to PageDetector.detect
     * and tracked for steadiness. The UI thread then gets the overlay quad and may start an
     * automatic capture.
     */
    @SuppressWarnings("UnsafeOptInUsageError")
    private void analyze(ImageProxy image) {
        try {
            long now = System.currentTimeMillis(); if (now - lastAnalysis < 260) return; lastAnalysis = now;
            int width = image.getWidth(), height = image.getHeight();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer(); int stride = image.getPlanes()[0].getRowStride();
            // Downsample the RGBA frame to at most about 512 pixels on the long side for detection.
            int step = Math.max(1, (int) Math.ceil(Math.max(width, height) / 512.0));
            // Example: a 1440×1080 frame gives step ceil(1440/512)=3, so samples are 480×360.
            int sampleWidth = (width + step - 1) / step, sampleHeight = (height + step - 1) / step;
            int[] pixels = new int[sampleWidth * sampleHeight];
            for (int y = 0; y < sampleHeight; y++) for (int x = 0; x < sampleWidth; x++) {
                // Byte offset uses the row stride, which can exceed width×4, and 4 bytes per RGBA
                // pixel; the min clamps keep the last sample inside the frame.
                int index = Math.min(height - 1, y * step) * stride + Math.min(width - 1, x * step) * 4;
                // Alpha, the fourth byte, is ignored; masking with 255 turns signed bytes into
                // 0..255.
                pixels[y * sampleWidth + x] = Color.rgb(buffer.get(index) & 255, buffer.get(index + 1) & 255, buffer.get(index + 2) & 255);
            }
            // The detector's corners are fractions of the frame size, since they are multiplied by
            // width and height below.
            float[] corners = PageDetector.detect(pixels, sampleWidth, sampleHeight); float[] drawing = null;
            // The output transform is null until the preview is ready; corners are then still
            // tracked but nothing is drawn.
            OutputTransform target = preview.getOutputTransform();
            if (corners != null && target != null) {
                drawing = corners.clone();
                for (int i = 0; i < 4; i++) { drawing[i * 2] *= width; drawing[i * 2 + 1] *= height; }
                // Maps frame pixels to PreviewView coordinates, accounting for the FILL_CENTER
                // scale and crop, so the quad lines up with what is shown.
                new CoordinateTransform(new ImageProxyTransformFactory().getOutputTransform(image), target).mapPoints(drawing);
            }
            // Losing the page resets steadiness and clears the corners a manual capture would use,
            // so that shot keeps the whole frame.
            if (corners == null) { steady = 0; lastCorners = null; latestCorners = null; }
            else {
                float movement = 0f;
                // Movement is the largest change of any single coordinate since the last analyzed
                // frame, in frame fractions.
                if (lastCorners != null) for (int i = 0; i < 8; i++) movement = Math.max(movement, Math.abs(lastCorners[i] - corners[i]));
                // Below 0.018 (1.8 % of a frame side) counts as steady. The first detection starts
                // at 0, so five further steady frames are needed, at least 5 × 260 ms = 1.3 s of
                // holding still.
                steady = lastCorners != null && movement < 0.018f ? steady + 1 : 0;
                lastCorners = corners; latestCorners = corners.clone();
            }
            // capturing is read here on the analyzer thread; capture re-checks it on the UI thread
            // before acting.
            boolean ready = corners != null && steady >= 5 && !capturing;
            float[] drawn = drawing;
            runOnUiThread(() -> {
                overlay.corners(drawn); status.setText(drawn == null ? "Move the whole page inside the frame." : "Page found. Hold still…");
                // The status text resets every analyzed frame, overwriting "Capturing page…" shown
                // by capture.
                if (ready && automatic.isChecked()) capture();
            });
        } catch (Exception ignored) { runOnUiThread(() -> overlay.corners(null)); }
        finally { image.close(); }
    }

    /**
     * Runs on the UI thread. The flag is set before takePicture so neither the analyzer nor the
     * button can start a second shot. The corners are copied at shutter time so later frames
     * cannot change them. Callbacks run on the camera thread, where the photo is also processed.
     * On success added clears the flag; on failure the raw file is deleted and the flag cleared.
     */
    private void capture() {
        if (capturing || imageCapture == null || (pages.size() >= MAX_PAGES && replacementIndex < 0)) return;
        capturing = true; status.setText("Capturing page…");
        File output = new File(getCacheDir(), "raw-" + System.nanoTime() + ".jpg");
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(output).build();
        float[] corners = latestCorners == null ? null : latestCorners.clone();
        imageCapture.takePicture(options, cameraThread, new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults results) {
                try { File scan = process(output, corners); runOnUiThread(() -> added(scan, output, corners)); }
                catch (Exception ex) { output.delete(); runOnUiThread(() -> { capturing = false; problem(ex.getMessage()); }); }
            }
            @Override public void onError(ImageCaptureException ex) { runOnUiThread(() -> { capturing = false; problem(ex.getMessage()); }); }
        });
    }

    /**
     * Decodes in two passes: bounds first, rejecting anything under 400 px on either side, then a
     * scaled decode. EXIF rotation is applied before the corners are scaled, so they refer to the
     * upright image. An optional perspective warp follows. The result is re-encoded as a JPEG at
     * quality 82 into a new cache file, and the source file is left untouched.
     */
    private File process(File source, float[] corners) throws Exception {
        BitmapFactory.Options info = new BitmapFactory.Options(); info.inJustDecodeBounds = true; BitmapFactory.decodeFile(source.getAbsolutePath(), info);
        if (info.outWidth < 400 || info.outHeight < 400) throw new Exception("The captured page is too small.");
        // Example: a 4000×3000 photo gives inSampleSize ceil(4000/2200)=2, decoding to about
        // 2000×1500.
        info.inSampleSize = Math.max(1, (int) Math.ceil(Math.max(info.outWidth, info.outHeight) / 2200.0)); info.inJustDecodeBounds = false;
        Bitmap original = BitmapFactory.decodeFile(source.getAbsolutePath(), info);
        if (original == null) throw new Exception("Could not read the captured page.");
        int rotation = new ExifInterface(source.getAbsolutePath()).getRotationDegrees();
        if (rotation != 0) { Matrix rotate = new Matrix(); rotate.postRotate(rotation); Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), rotate, true); original.recycle(); original = rotated; }
        Bitmap output = original;
        if (corners != null) {
            // Corners are in order top-left, top-right, bottom-right, bottom-left, matching the
            // destination rectangle below.
            float[] pixels = corners.clone(); for (int i = 0; i < 4; i++) { pixels[i * 2] *= original.getWidth(); pixels[i * 2 + 1] *= original.getHeight(); }
            // Width is the mean of the top and bottom edge lengths, clamped to 600..1800. Example:
            // edges of 1500 and 1300 px give 1400.
            int outputWidth = (int) Math.min(1800, Math.max(600, (Math.hypot(pixels[2] - pixels[0], pixels[3] - pixels[1]) + Math.hypot(pixels[4] - pixels[6], pixels[5] - pixels[7])) / 2));
            // Height is the mean of the left and right edges, clamped to 600..2400. Example: edges
            // of 2000 and 2200 px give 2100.
            int outputHeight = (int) Math.min(2400, Math.max(600, (Math.hypot(pixels[6] - pixels[0], pixels[7] - pixels[1]) + Math.hypot(pixels[4] - pixels[2], pixels[5] - pixels[3])) / 2));
            float[] destination = new float[]{0,0,outputWidth,0,outputWidth,outputHeight,0,outputHeight};
            // If setPolyToPoly cannot build a mapping, output stays the whole upright image. The
            // white fill covers any area the warped source does not reach.
            Matrix perspective = new Matrix(); if (perspective.setPolyToPoly(pixels, 0, destination, 0, 4)) {
                output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(output); canvas.drawColor(Color.WHITE); canvas.drawBitmap(original, perspective, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
        }
        File result = new File(getCacheDir(), "scan-" + System.nanoTime() + ".jpg"); try (FileOutputStream out = new FileOutputStream(result)) { output.compress(Bitmap.CompressFormat.JPEG, 82, out); }
        // Both bitmaps are recycled; output is only recycled separately when the warp created a
        // new one.
        if (output != original) output.recycle(); original.recycle();
        // The size limit is checked on the encoded file, so it applies to the JPEG actually
        // uploaded.
        if (result.length() > 10L * 1024 * 1024) throw new Exception("The page is too large. Retake it.");
        return result;
    }

    /**
     * Runs on the UI thread after processing. A pending retake at a valid index overwrites that
     * slot, deleting the replaced scan and source files; otherwise the page is appended. The
     * camera is then unbound and the new or replaced page shown.
     */
    private void added(File scan, File rawPage, float[] corners) {
        capturing = false;
        int targetIndex = pages.size();
        if (replacementIndex >= 0 && replacementIndex < pages.size()) {
            targetIndex = replacementIndex;
            pages.set(targetIndex, scan).delete();
            originals.set(targetIndex, rawPage).delete();
            detectedCorners.set(targetIndex, corners);
            replacementIndex = -1;
        } else {
            pages.add(scan);
            originals.add(rawPage);
            detectedCorners.add(corners);
        }
        if (provider != null) provider.unbindAll();
        overlay.corners(null);
        showReview(targetIndex);
    }

    /**
     * With no pages left it returns to the camera. Otherwise it clamps the index, e.g. 5 with
     * three pages becomes 2, and redraws the review screen.
     */
    private void showReview(int index) {
        if (pages.isEmpty()) { askCamera(); return; }
        selectedIndex = Math.max(0, Math.min(index, pages.size() - 1));
        preview.setVisibility(View.GONE); overlay.setVisibility(View.GONE); review.setVisibility(View.VISIBLE);
        // The page is decoded at full size for the review image; thumbnails use a reduced decode.
        review.setImageBitmap(BitmapFactory.decodeFile(pages.get(selectedIndex).getAbsolutePath()));
        automatic.setVisibility(View.GONE); form.setVisibility(View.GONE); count.setText(pages.size() + " / " + MAX_PAGES);
        status.setText("Page " + (selectedIndex + 1) + " of " + pages.size() + " · Check the crop");
        buttonsReview(); renderThumbnails();
    }

    /**
     * The strip is rebuilt from scratch each time. inSampleSize 8 decodes an 1800×2400 page at
     * about 225×300. The selected page gets a blue outline. A "Page options" button always comes
     * last in the strip.
     */
    private void renderThumbnails() {
        thumbnails.removeAllViews(); thumbnailScroll.setVisibility(View.VISIBLE);
        for (int i = 0; i < pages.size(); i++) {
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 8;
            ImageView item = new ImageView(this); item.setImageBitmap(BitmapFactory.decodeFile(pages.get(i).getAbsolutePath(), options)); item.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.setBackground(NativeUi.background(this, NativeUi.PALE, i == selectedIndex ? NativeUi.BLUE : NativeUi.LINE, 8)); item.setContentDescription("Page " + (i + 1));
            final int pageIndex = i; item.setOnClickListener(v -> showReview(pageIndex));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(62)); params.rightMargin = dp(8); thumbnails.addView(item, params);
        }
        thumbnails.addView(button("Page options", this::pageOptions), new LinearLayout.LayoutParams(dp(115), dp(48)));
    }

    /**
     * Item 0 moves the page earlier, item 1 later and item 2 deletes it after a confirmation.
     * Moves swap all three lists to keep them aligned, ignore moves past either end, and keep the
     * moved page selected.
     */
    private void pageOptions() {
        if (selectedIndex < 0) return;
        new AlertDialog.Builder(this).setTitle("Page " + (selectedIndex + 1)).setItems(new String[]{"Move earlier", "Move later", "Delete page"}, (dialog, choice) -> {
            if (choice == 2) {
                new AlertDialog.Builder(this).setTitle("Delete this page?").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, which) -> deleteSelected()).show(); return;
            }
            int target = selectedIndex + (choice == 0 ? -1 : 1);
            if (target < 0 || target >= pages.size()) return;
            Collections.swap(pages, selectedIndex, target);
            Collections.swap(originals, selectedIndex, target);
            Collections.swap(detectedCorners, selectedIndex, target);
            showReview(target);
        }).show();
    }
    /**
     * Both files of the page are deleted. The page now at the same position, or the new last one,
     * is shown. Example: deleting index 2 of three shows min(2, 1)=1. Deleting the only page
     * yields -1, and showReview then returns to the camera because the list is empty.
     */
    private void deleteSelected() {
        if (selectedIndex < 0) return;
        pages.remove(selectedIndex).delete();
        originals.remove(selectedIndex).delete();
        detectedCorners.remove(selectedIndex);
        showReview(Math.min(selectedIndex, pages.size() - 1));
    }
    /**
     * Setting replacementIndex lets askCamera open the camera even at the page cap, and makes the
     * next added result overwrite this page.
     */
    private void retake() {
        if (selectedIndex < 0) return;
        replacementIndex = selectedIndex;
        status.setText("Retake page " + (selectedIndex + 1));
        askCamera();
    }

    /**
     * Same bounds-then-decode approach as process, but it limits the long side to about 1400 px
     * and skips the minimum-size check; the bitmap is only used for on-screen corner editing.
     */
    private Bitmap previewBitmap(File source) throws Exception {
        BitmapFactory.Options info = new BitmapFactory.Options(); info.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), info);
        info.inSampleSize = Math.max(1, (int) Math.ceil(Math.max(info.outWidth, info.outHeight) / 1400.0));
        info.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), info);
        if (bitmap == null) throw new Exception("Could not open this page for adjustment.");
        int rotation = new ExifInterface(source.getAbsolutePath()).getRotationDegrees();
        if (rotation != 0) {
            Matrix matrix = new Matrix(); matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle(); return rotated;
        }
        return bitmap;
    }

    /**
     * Edits are made on the uncropped original, so the stored corners are fractions of that
     * upright image. The detected corners, or a default 4 % inset, are the starting point. Apply
     * checks the quad and sets capturing. It then clears the action row so nothing else can change
     * the pages while the original is re-processed on the camera thread.
     */
    private void adjustCrop() {
        if (pages.isEmpty() || capturing) return;
        int index = selectedIndex;
        File source = originals.get(index);
        try {
            Bitmap bitmap = previewBitmap(source); CropEditor editor = new CropEditor(bitmap, detectedCorners.get(index));
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Adjust page corners").setView(editor).setNegativeButton("Cancel", null).setPositiveButton("Apply", (d, which) -> {
                float[] corners = editor.points();
                if (!editor.valid(corners)) { problem("Keep four corners around the page without crossing them."); return; }
                capturing = true; actions.removeAllViews(); status.setText("Applying corrected crop…");
                cameraThread.execute(() -> {
                    // The page is found again by its original, so the result replaces that page
                    // even if it was moved since, and is dropped if it was deleted or retaken.
                    try { File updated = process(source, corners); runOnUiThread(() -> { int at = originals.indexOf(source); capturing = false; if (at < 0) { updated.delete(); return; } pages.set(at, updated).delete(); detectedCorners.set(at, corners); showReview(at); }); }
                    catch (Exception ex) { runOnUiThread(() -> { capturing = false; buttonsReview(); problem(ex.getMessage()); }); }
                });
            }).create();
            // The preview bitmap is recycled whenever the dialog is dismissed, by either button.
            dialog.setOnDismissListener(d -> bitmap.recycle()); dialog.show();
        } catch (Exception ex) { problem(ex.getMessage()); }
    }

    /**
     * An empty scan only shows a message. Otherwise any pending retake is dropped, the camera is
     * stopped and the save form shown. The thumbnails stay visible, so tapping one returns to
     * review, which hides the form again.
     */
    private void finishScan() {
        if (pages.isEmpty()) { problem("Scan or import a page first."); return; }
        replacementIndex = -1; if (provider != null) provider.unbindAll(); preview.setVisibility(View.GONE); overlay.setVisibility(View.GONE); automatic.setVisibility(View.GONE); actions.removeAllViews(); form.setVisibility(View.VISIBLE); thumbnailScroll.setVisibility(View.VISIBLE);
        status.setText("Ready to save · One searchable PDF");
    }

    /**
     * Fetches the session first because the role decides whether a root entry is offered, then
     * fetches the state. The spinner lists only folders whose folder_capabilities entry has upload
     * set to true. Both lists are cleared before refilling so each position in the spinner matches
     * folderIds.
     */
    private void loadFolders() {
        api.get("/api/session", (session, sessionError) -> {
            if (sessionError != null) { problem(sessionError); return; }
            boolean admin = "admin".equals(session.optString("role"));
            api.get("/api/state", (response, loadError) -> {
                if (loadError != null) { problem(loadError); return; }
                folderIds.clear(); folderNames.clear();
                if (admin) { folderIds.add(""); folderNames.add("Documents (root)"); }
                JSONObject permissions = response.optJSONObject("folder_capabilities"); JSONArray folderList = response.optJSONArray("folders");
                if (folderList != null) for (int i = 0; i < folderList.length(); i++) {
                    JSONObject folder = folderList.optJSONObject(i); if (folder == null) continue; String id = folder.optString("id");
                    if (permissions != null && permissions.optJSONObject(id) != null && permissions.optJSONObject(id).optBoolean("upload")) { folderIds.add(id); folderNames.add(folder.optString("name")); }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, folderNames); folders.setAdapter(adapter);
                if (folderIds.isEmpty()) status.setText("You do not have an upload folder in this workspace.");
            });
        });
    }

    /**
     * The title falls back to "Scanned document" when blank. The save button stays disabled while
     * uploading and is re-enabled only on error. The pages list is copied before being passed on.
     * On success the new document's id is returned to the caller as the "document_id" extra once
     * the user opens the draft.
     */
    private void upload() {
        if (folderIds.isEmpty()) { problem("No upload folder is available to your account."); return; }
        String documentTitle = title.getText().toString().trim(); if (documentTitle.isEmpty()) documentTitle = "Scanned document";
        int choice = folders.getSelectedItemPosition(); if (choice < 0 || choice >= folderIds.size()) { problem("Choose a destination folder."); return; }
        String folder = folderIds.get(choice); saveButton.setEnabled(false); status.setText("Uploading pages and queuing OCR…");
        api.uploadScan(new ArrayList<>(pages), documentTitle, folder, (document, uploadError) -> {
            if (uploadError != null) { saveButton.setEnabled(true); problem(uploadError); return; }
            new AlertDialog.Builder(this).setTitle("Scan saved").setMessage("Your PDF is a restricted draft. OCR is queued. Open it to check the text and submit it for review once processing is complete.")
                .setPositiveButton("Open draft", (d, which) -> { setResult(RESULT_OK, new Intent().putExtra("document_id", document.optString("id"))); finish(); }).show();
        });
    }

    /**
     * A null message becomes "Please retry." in both the status line and the dialog.
     */
    private void problem(String message) { status.setText(message == null ? "Please retry." : message); new AlertDialog.Builder(this).setTitle("Scanner").setMessage(message == null ? "Please retry." : message).setPositiveButton("OK", null).show(); }

    /**
     * Stops the camera and shuts down the worker; shutdown still lets already queued tasks finish.
     * The cached scan and original files of every page are deleted.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (provider != null) provider.unbindAll(); cameraThread.shutdown(); for (File file : pages) file.delete(); for (File file : originals) file.delete(); }

    /**
     * Inner View that shows the preview bitmap fitted inside itself and lets four corner handles
     * be dragged. Handle positions are stored as fractions of the bitmap, so they work at any view
     * size and match what process expects.
     */
    private final class CropEditor extends View {
        private final Bitmap image; private final float[] corners; private final Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Paint point = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final RectF display = new RectF(); private int dragging = -1;
        /**
         * Height is the smaller of 500 dp and 58 % of the screen height; onMeasure uses the full
         * offered width and this height.
         */
        CropEditor(Bitmap source, float[] existing) { super(ScanActivity.this); image = source; setContentDescription("Drag the four corners to the edges of the page"); corners = existing == null ? new float[]{.04f,.04f,.96f,.04f,.96f,.96f,.04f,.96f} : existing.clone(); line.setColor(Color.CYAN); line.setStrokeWidth(dp(3)); line.setStyle(Paint.Style.STROKE); point.setColor(Color.WHITE); setMinimumHeight(Math.min(dp(500), (int) (getResources().getDisplayMetrics().heightPixels * .58))); }
        float[] points() { return corners.clone(); }
        private void imageRect() {
            // Fit-centre letterboxing. Example: a 1000×1200 view with a 1050×1400 image gives
            // scale min(0.952, 0.857)=0.857, an image of 900×1200 and a left offset of 50.
            float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
            float width = image.getWidth() * scale, height = image.getHeight() * scale; display.set((getWidth() - width)/2f, (getHeight() - height)/2f, (getWidth() + width)/2f, (getHeight() + height)/2f);
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) { setMeasuredDimension(MeasureSpec.getSize(widthSpec), getMinimumHeight()); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.drawColor(Color.rgb(10, 31, 62)); imageRect(); canvas.drawBitmap(image, null, display, photo);
            Path quad = new Path(); quad.moveTo(display.left + corners[0] * display.width(), display.top + corners[1] * display.height());
            for (int i = 1; i < 4; i++) quad.lineTo(display.left + corners[i*2] * display.width(), display.top + corners[i*2+1] * display.height()); quad.close(); canvas.drawPath(quad, line);
            for (int i=0;i<4;i++) canvas.drawCircle(display.left + corners[i*2] * display.width(), display.top + corners[i*2+1] * display.height(), dp(7), point);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // On touch down it picks the nearest corner within 45 dp. It returns false when none
            // is that close, so the rest of the gesture is not delivered here.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { imageRect(); float best = dp(45); dragging = -1; for (int i=0;i<4;i++) { float x = display.left + corners[i*2]*display.width(); float y = display.top + corners[i*2+1]*display.height(); float distance = (float) Math.hypot(event.getX()-x, event.getY()-y); if (distance < best) { best = distance; dragging = i; } } return dragging >= 0; }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging >= 0) {
                // Dragged corners are clamped to 0.005..0.995 of the image, so they never leave
                // the displayed bitmap.
                corners[dragging*2] = Math.max(.005f, Math.min(.995f, (event.getX() - display.left)/display.width())); corners[dragging*2+1] = Math.max(.005f, Math.min(.995f, (event.getY() - display.top)/display.height())); invalidate(); return true;
            }
            // Lifting the finger counts as a click for accessibility, and both up and cancel end
            // the drag.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick(); dragging = -1; return true; }
            return false;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
        // The quad must turn the same way at every corner (convex, not crossed) and cover enough of the image.
        boolean valid(float[] values) { float area = 0f; int previous = 0; for (int i=0;i<4;i++) { int a=i*2,b=((i+1)%4)*2,c=((i+2)%4)*2; area += values[a]*values[b+1]-values[b]*values[a+1]; float cross=(values[b]-values[a])*(values[c+1]-values[b+1])-(values[b+1]-values[a+1])*(values[c]-values[b]); if (Math.abs(cross)<.005f) return false; int sign=cross>0?1:-1; if (previous!=0&&previous!=sign) return false; previous=sign; } return Math.abs(area)/2f>.08f; }
    }

    /**
     * Draws over the preview in view coordinates. With detected corners it shows the cyan quad,
     * white corner dots and a thirds grid that follows the quad's perspective. Without them it
     * shows a fixed guide frame inset 8 % horizontally and 12 % vertically, with the same grid and
     * a dim outline.
     */
    private static final class MarkerOverlay extends View {
        private float[] corners; private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Paint point = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        MarkerOverlay(ScanActivity activity) { super(activity); line.setColor(Color.CYAN); line.setStrokeWidth(dp(2)); line.setStyle(Paint.Style.STROKE); point.setColor(Color.WHITE); grid.setColor(0x88FFFFFF); grid.setStrokeWidth(dp(1)); grid.setStyle(Paint.Style.STROKE); }
        void corners(float[] values) { corners = values; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float[] drawn = corners; if (drawn == null) drawn = new float[]{getWidth()*.08f,getHeight()*.12f,getWidth()*.92f,getHeight()*.12f,getWidth()*.92f,getHeight()*.88f,getWidth()*.08f,getHeight()*.88f};
            // Each grid line joins points one third and two thirds along opposite edges, found by
            // linear interpolation, so the grid follows the detected quad's perspective.
            for (int i = 1; i <= 2; i++) { float t = i / 3f; canvas.drawLine(mix(drawn[0], drawn[2], t), mix(drawn[1], drawn[3], t), mix(drawn[6], drawn[4], t), mix(drawn[7], drawn[5], t), grid); canvas.drawLine(mix(drawn[0], drawn[6], t), mix(drawn[1], drawn[7], t), mix(drawn[2], drawn[4], t), mix(drawn[3], drawn[5], t), grid); }
            // The outline colour is set only for this rectangle and then restored, so the next
            // frame's grid keeps its usual alpha.
            if (corners == null) { grid.setColor(0x66FFFFFF); canvas.drawRect(drawn[0], drawn[1], drawn[4], drawn[5], grid); grid.setColor(0x88FFFFFF); return; }
            Path path = new Path(); path.moveTo(corners[0], corners[1]); for (int i=1;i<4;i++) path.lineTo(corners[i*2], corners[i*2+1]); path.close(); canvas.drawPath(path, line);
            for (int i=0;i<4;i++) canvas.drawCircle(corners[i*2], corners[i*2+1], dp(4), point);
        }
        /**
         * Unlike the activity's dp, this keeps fractional pixels because it only feeds stroke
         * widths and radii.
         */
        private float dp(int value) { return value * getResources().getDisplayMetrics().density; }
        private float mix(float a, float b, float t) { return a + (b - a) * t; }
    }
}
