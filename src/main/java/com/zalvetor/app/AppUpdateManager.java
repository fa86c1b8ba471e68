/*
 * Checks a JSON release feed and enforces required updates. check reads the installed version code
 * and uses two preferences: required_version, which makes the update blocking, and last_check,
 * which limits automatic checks to one per interval. A static flag guarded by the class lock keeps
 * checks from overlapping. Network work runs on a single background thread, and results are posted
 * back to the main thread. A newer release is downloaded into the cache and checked against the
 * announced SHA-256, package name, version code and signing certificate. It is then offered
 * through the single non-cancelable dialog held in requiredDialog, which stays until a later check
 * finds no newer version.
 */
package com.zalvetor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateManager {
    /**
     * Fifteen minutes in milliseconds; automatic checks inside this window after the last
     * successful one are skipped.
     */
    private static final long CHECK_INTERVAL = 15 * 60 * 1000;
    /**
     * A single thread, so feed reads and downloads never run in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Read and written only while holding the class lock. It is set in check and cleared by the
     * worker once its work has finished, before the result is posted.
     */
    private static boolean checking;
    /**
     * At most one blocking dialog is tracked; showRequired dismisses the old one before storing
     * the new one.
     */
    private static AlertDialog requiredDialog;

    private AppUpdateManager() {}

    /** The update host; runs and tests point it at another host with -Dedossier.downloads. */
    static String downloads() { return System.getProperty("edossier.downloads", "https://downloads.example"); }

    static void check(Activity activity, boolean user) {
        // Builds with any other package name never check; they answer only when the user asked.
        if (!"com.zalvetor.app".equals(activity.getPackageName())) {
            if (user) message(activity, "Updates for the beta are installed separately.");
            return;
        }
        long now = System.currentTimeMillis();
        SharedPreferences prefs = activity.getSharedPreferences("native_updates", Activity.MODE_PRIVATE);
        int installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            if (user) message(activity, "Could not read the installed app version.");
            return;
        }
        // A version saved by an earlier check that found a newer release. For example, stored 42
        // with installed 41 makes the app block until a check sees no newer version.
        boolean required = prefs.getInt("required_version", 0) > installed;
        // The blocking dialog appears at once, before any network result, and a pending
        // requirement also bypasses the interval below.
        if (required) showRequired(activity, "Checking for the required update…", null);
        // Automatic calls with nothing required are throttled. A missing last_check reads as 0, so
        // the very first check always runs.
        if (!user && !required && now - prefs.getLong("last_check", 0) < CHECK_INTERVAL) return;
        // Test-and-set under the lock, so two callers cannot both start a check.
        synchronized (AppUpdateManager.class) {
            if (checking) {
                // Only a required update keeps the blocking dialog; otherwise the user just gets a note.
                String wait = "An update check is already running. Please wait for the result.";
                if (user && required) showRequired(activity, wait, null); else if (user) message(activity, wait);
                return;
            }
            checking = true;
        }
        IO.execute(() -> {
            File download = null;
            String problem = null;
            int requiredCode = 0;
            try {
                JSONObject release = readRelease();
                JSONObject android = release.getJSONObject("android");
                requiredCode = android.getInt("version_code");
                // A feed version that is not newer clears any stale requirement; download stays
                // null, so the main-thread step dismisses the dialog.
                if (requiredCode <= installed) {
                    prefs.edit().remove("required_version").apply();
                } else {
                    // The feed must name this exact package and the fixed download path, or the
                    // whole check fails with this message.
                    if (!activity.getPackageName().equals(android.getString("package")) || !"/mobile/android/download".equals(android.getString("download_url"))) {
                        throw new Exception("The update feed does not match this app.");
                    }
                    String sha256 = android.getString("sha256").toLowerCase(Locale.ROOT);
                    // The value is lowercased first, so uppercase hex passes; it must then be
                    // exactly 64 hex digits, the length of a SHA-256 digest.
                    if (!sha256.matches("[0-9a-f]{64}")) throw new Exception("The update has no valid checksum.");
                    // Saved before downloading, so a failed download still leaves the app blocked
                    // on the next launch.
                    prefs.edit().putInt("required_version", requiredCode).apply();
                    download = download(activity, sha256);
                    verifyPackage(activity, download, requiredCode);
                }
                // Only a fully successful check advances the timestamp; any exception skips it, so
                // failures never start the throttle window.
                prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
            } catch (Exception e) { problem = e.getMessage() == null ? "The request failed." : e.getMessage(); }
            // Cleared before posting the result, so a Retry pressed in the dialog can start a new
            // check.
            synchronized (AppUpdateManager.class) { checking = false; }
            String finalProblem = problem;
            File finalDownload = download;
            int finalRequiredCode = requiredCode;
            MAIN.post(() -> {
                // If the activity is gone the result is dropped, and a downloaded file stays in
                // the cache directory.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (finalProblem != null) {
                    // Preferences are read again because the worker may have just saved a newer
                    // required version.
                    if (prefs.getInt("required_version", 0) > installed) {
                        showRequired(activity, "The update could not finish: " + finalProblem + "\nRetry, or open the download page to install it once.", null);
                    } else if (user) message(activity, "Could not check for updates: " + finalProblem);
                    return;
                }
                // download is non-null only when a newer release passed every check, so the dialog
                // becomes an install offer.
                if (finalDownload != null) offerInstall(activity, finalDownload, finalRequiredCode);
                else {
                    dismissRequired();
                    if (user) message(activity, "This app is up to date.");
                }
            });
        });
    }

    private static JSONObject readRelease() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloads() + "/mobile/release.json").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so any 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new Exception("Release feed unavailable.");
            try (InputStream input = connection.getInputStream()) {
                // The feed body is capped at 64 KiB and decoded as UTF-8 before parsing.
                return new JSONObject(new String(readLimited(input, 64 * 1024), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }

    private static byte[] readLimited(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
            // The size is checked before writing, so the buffer never grows past the limit:
            // holding 60000 bytes with 8192 more read gives 68192, which is more than 65536, so it
            // throws.
            if (output.size() + read > limit) throw new Exception("Update response is too large.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static File download(Activity activity, String expectedSha256) throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("Could not prepare update storage.");
        // A fixed name, so each download overwrites the last one; the catch below deletes it on
        // any failure.
        File partial = new File(directory, "edossier-update.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(downloads() + "/mobile/android/download").openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(90000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new Exception("Update download unavailable.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The cap is 52,428,800 bytes, checked as bytes arrive, before they are hashed
                    // or written.
                    if (total > 50L * 1024 * 1024) throw new Exception("Update exceeds 50 MB.");
                    digest.update(buffer, 0, read); output.write(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            // The mask turns each signed byte into 0 to 255, and %02x writes two lowercase digits
            // per byte, which matches the lowercased expected value.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // An empty body is rejected even though its digest is well defined.
            if (total == 0 || !expectedSha256.equals(actual.toString())) throw new Exception("Update checksum did not match.");
        } catch (Exception e) { partial.delete(); throw e; } finally { connection.disconnect(); }
        return partial;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    // The downloaded APK must match this app's package, the announced version and the single signing certificate.
    @SuppressWarnings("deprecation")
    private static void verifyPackage(Activity activity, File file, int expectedCode) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // The flag matches what signatures() reads on each API level, so both PackageInfo objects
        // carry signer data.
        int signatureFlags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), signatureFlags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package; that
        // case falls into the first rejection.
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName) || archive.versionCode != expectedCode) {
            throw new Exception("Update package or version did not match.");
        }
        Signature[] current = signatures(installed);
        Signature[] candidate = signatures(archive);
        // Each side must have exactly one signer with byte-identical certificates; missing data or
        // more than one signer is rejected.
        if (current == null || candidate == null || current.length != 1 || candidate.length != 1 || !Arrays.equals(current[0].toByteArray(), candidate[0].toByteArray())) {
            throw new Exception("Update signing certificate did not match.");
        }
    }

    private static void offerInstall(Activity activity, File file, int version) {
        // Handing over the file switches the blocking dialog's buttons to an install offer.
        showRequired(activity, "Version " + version + " is ready. Android will ask you to confirm installation before you continue.", file);
    }

    private static void showRequired(Activity activity, String message, File readyFile) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Dismissed first so only one blocking dialog is ever on screen.
        dismissRequired();
        // Not cancelable, so Back and outside taps leave it open; only the buttons act.
        requiredDialog = new AlertDialog.Builder(activity).setTitle("Update required").setMessage(message).setCancelable(false)
            .setNegativeButton("Exit app", (dialog, which) -> { dismissRequired(); activity.finishAndRemoveTask(); })
            .setNeutralButton(readyFile == null ? "Download page" : null, (dialog, which) -> {
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloads() + "/mobile"))); }
                catch (Exception e) { message(activity, "Could not open the download page."); }
            })
            .setPositiveButton(readyFile == null ? "Retry" : "Install update", (dialog, which) -> {
                // Retry starts a user check; if the update is still required, check shows the
                // blocking dialog again with a fresh message.
                if (readyFile == null) { check(activity, true); return; }
                try {
                    // FileProvider.getUriForFile throws IllegalArgumentException when no provider
                    // with this authority covers the cache file; the catch below handles that.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".nativefiles", readyFile);
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    // The read grant lets the system installer open the content URI.
                    install.setData(uri); install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install);
                } catch (Exception e) { showRequired(activity, "Android could not open the installer. Check install permissions and retry.", readyFile); }
            }).create();
        requiredDialog.show();
    }

    private static void dismissRequired() {
        if (requiredDialog != null && requiredDialog.isShowing()) requiredDialog.dismiss();
        // The reference is cleared even when the dialog was not showing, so a stale dialog is
        // never dismissed twice.
        requiredDialog = null;
    }

    private static void message(Activity activity, String text) {
        // A plain dismissible notice that is not tracked in requiredDialog and does not block the
        // app.
        new AlertDialog.Builder(activity).setTitle("App updates").setMessage(text).setPositiveButton("OK", null).show();
    }
}
