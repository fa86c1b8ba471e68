/*
 * Shared helpers for the Robolectric UI tests. They start the Python server and point the app at
 * it, sign in, and find, click, type into and check views by visible text, content description or
 * hint. Lookups prefer the latest showing dialog and fall back to the activity's decor view. Each
 * click and press idles the main looper so queued UI work runs. await repeats that idling for up
 * to ten seconds, and the other helpers rely on it to wait for asynchronous results.
 */
package com.zalvetor.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the server stand-in, and reading and using the screens as a person would. */
final class Screen {
    private Screen() {}

    /** Starts stubs/server.py on a free port and points the app's server and downloads settings at it. */
    static Process server(String... options) throws Exception {
        // Port 0 lets the server pick a free port; the outbox file collects the mail it writes,
        // which mailedCode reads.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/server.py", "--port", "0", "--outbox", outbox().getPath()));
        command.addAll(List.of(options));
        // stderr is discarded, so only stdout matters, and its first line must announce the
        // address.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints a line; null means the process ended first.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.startsWith("listening on "));
        String address = line.substring("listening on ".length());
        System.setProperty("edossier.server", address); System.setProperty("edossier.downloads", address);
        // FileProvider keeps each authority's paths in a static cache, but every test has its own data folder.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true); ((java.util.Map<?, ?>) paths.get(null)).clear();
        return process;
    }

    /** Launches MainActivity and signs in through its form; the alert offer is put off. */
    static MainActivity signIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText(activity, "Microsoft sign in");
        type(activity, "Email address", email); type(activity, "Password", password);
        click(activity, "Sign in");
        // Sign-in can land on the workspace, the certificates screen, or a verification step; any
        // of the three ends the wait.
        await(() -> find(root(activity), "Your workspace") != null || find(root(activity), "Your certificates") != null
            || find(root(activity), "Verify") != null);
        if (find(root(activity), "Verify") != null) {
            // The code is read from the last line in the outbox, so it must come from the latest
            // message written.
            type(activity, "Six-digit code", mailedCode()); click(activity, "Verify");
            awaitText(activity, "Your workspace");
        }
        // Putting off the alerts offer keeps its dialog from catching later clicks and presses.
        if (dialogShows("Get eDossier alerts")) press("Later");
        return activity;
    }

    /** Another person's device: signs in over HTTP, then GETs the path (body null) or POSTs the body. */
    static org.json.JSONObject elsewhere(String email, String password, String path, String body) throws Exception {
        String cookie = null; org.json.JSONObject answer = null;
        // Two calls run in order: login with a JSON body built by concatenation, then the
        // requested path.
        for (String[] call : new String[][]{{"/api/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}"}, {path, body}}) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(ApiClient.server() + call[0]).openConnection();
            // Only the second call sends the cookie captured from the first.
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // A null body leaves the request a GET; enabling output makes it a POST.
            if (call[1] != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (java.io.OutputStream out = connection.getOutputStream()) { out.write(call[1].getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
            }
            // Any status other than 200 fails, and the message names the target path for both
            // calls.
            assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() == 200);
            // Keeps only the name=value part of the Set-Cookie header from the login response.
            if (cookie == null) cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
            // The login answer is overwritten, so the method returns the second call's JSON.
            answer = new org.json.JSONObject(new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        return answer;
    }

    /** The code in the last message of the stand-in's outbox. */
    static String mailedCode() {
        try {
            List<String> mail = java.nio.file.Files.readAllLines(outbox().toPath());
            String line = mail.get(mail.size() - 1);
            // The code is the last six characters of that line; an empty outbox throws from
            // get(-1).
            return line.substring(line.length() - 6);
        } catch (java.io.IOException error) { throw new AssertionError(error); }
    }

    /**
     * The path is relative to the working directory.
     */
    static File outbox() { return new File("target/outbox.log"); }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(BooleanSupplier condition) { await(condition, () -> "timed out"); }

    static void await(BooleanSupplier condition, java.util.function.Supplier<String> problem) {
        // The deadline uses wall-clock time. The check follows each idle, so a condition that
        // already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError(problem.get());
            // The short sleep lets background threads, such as HTTP calls, make progress between
            // idles.
            try { Thread.sleep(15); } catch (InterruptedException ignored) {}
        }
    }

    static void awaitText(Activity activity, String text) {
        // On failure the message lists the screen and dialog texts, to show what was visible.
        await(() -> find(root(activity), text) != null || dialogShows(text), () -> "no " + text + " in " + texts(root(activity)) + dialogTexts());
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out; EditText contents are included because an EditText is a
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The visible view whose text starts with the given text or whose description equals it. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The match is by prefix, and EditTexts are skipped so typed values never match.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().startsWith(text)) return view;
        // String.valueOf turns a missing description into "null".
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        // Children are searched from last to first, so when several views match, the one added
        // later wins.
        if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the text in the open dialog if there is one, else on the screen; a card takes the click. */
    static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A match in a showing dialog wins over the same text on the activity.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) view = find(root(activity), text);
        assertTrue("no " + text + " in " + texts(root(activity)), view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, String hint, String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog != null && dialog.isShowing() ? field(dialog.getWindow().getDecorView(), hint) : null;
        if (field == null) field = field(root(activity), hint);
        assertTrue("no field " + hint, field != null);
        field.setText(value);
    }

    private static EditText field(View view, String hint) {
        // The hint must equal the text exactly, unlike find's prefix match.
        if (view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** Asserts that the screen shows each of the texts. */
    static void shows(Activity activity, String... expected) {
        List<String> shown = texts(root(activity));
        // Each text must match exactly; order and extra texts on screen do not matter.
        assertTrue("expected " + List.of(expected) + " in " + shown, shown.containsAll(List.of(expected)));
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : List.of();
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Presses a button of the open dialog. */
    static void press(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog with " + label, dialog != null && dialog.isShowing());
        View button = find(dialog.getWindow().getDecorView(), label);
        // The match must itself be a Button; a plain text label fails here.
        assertTrue("no button " + label + " in " + texts(dialog.getWindow().getDecorView()), button instanceof Button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }
}
