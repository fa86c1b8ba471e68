/*
 * Runs HTTP calls against the address from server() on a shared thread pool and hands each outcome
 * back on the main thread through a Callback. Every public method except getBlocking wraps its
 * work in run(), which turns any thrown Exception into the error string. The network work goes
 * through request(), which sends and stores cookies through the WebView CookieManager, disconnects
 * after each call, and throws with the server's "error" text on any non-2xx status. Bodies are
 * parsed by json(), written to a content Uri or the cache, or decoded as a Bitmap, and uploads are
 * assembled in memory by Multipart before being posted.
 */
package com.zalvetor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HTTP client for the eDossier server. Session cookies live in the WebView's CookieManager, so the
 * web sign-in page and native calls share one session. Callbacks run on the main thread and get
 * exactly one non-null argument.
 */
final class ApiClient {
    /**
     * run() calls done once per request, on the main looper. It passes either the result with a
     * null error, or a null result with the error message.
     */
    interface Callback<T> { void done(T result, String error); }

    /**
     * A cached pool starts a thread per concurrent request and reuses idle ones, so work passed
     * through run() never blocks the UI thread.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Callbacks are posted to the main looper, so done() may touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;

    /**
     * Only the application context is kept, so a client held by background work does not keep an
     * activity alive. It is used for the content resolver and the cache directory.
     */
    ApiClient(Context context) { this.context = context.getApplicationContext(); }

    /** The server address; runs and tests point it at another server with -Dedossier.server. */
    static String server() { return System.getProperty("edossier.server", "https://workspace.example"); }

    /**
     * The cookie sent comes from CookieManager, so this also sees a session set by the sign-in
     * page in the WebView.
     */
    void prepare(Callback<JSONObject> callback) { get("/api/session", callback); }

    void get(String path, Callback<JSONObject> callback) { run(callback, () -> json(request("GET", path, null, null))); }

    /**
     * The action name is appended to /api/. For example, post("submit", body, cb) posts to
     * /api/submit.
     */
    void post(String action, JSONObject body, Callback<JSONObject> callback) { postPath("/api/" + action, body, callback); }

    void postPath(String path, JSONObject body, Callback<JSONObject> callback) {
        // body is serialised with toString() and sent as UTF-8 JSON, so it must be non-null.
        run(callback, () -> json(request("POST", path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * This is the synchronous form: it throws instead of reporting through a Callback. Because
     * Android refuses network access on the main thread, it must be called from a worker thread.
     */
    JSONObject getBlocking(String path) throws Exception { return json(request("GET", path, null, null)); }

    void saveDocument(String path, Uri target, Callback<Uri> callback) {
        run(callback, () -> {
            // The whole body is fetched before the target is opened, so a failed download leaves
            // the chosen location unopened.
            byte[] data = request("GET", path, null, null);
            try (OutputStream output = context.getContentResolver().openOutputStream(target)) {
                // openOutputStream may return null for some providers; that case becomes a
                // readable error instead of a NullPointerException.
                if (output == null) throw new Exception("Could not write to the chosen location.");
                output.write(data);
            }
            return target;
        });
    }

    void previewImage(String path, Callback<Bitmap> callback) {
        run(callback, () -> {
            byte[] data = request("GET", path, null, null);
            // decodeByteArray returns null for bytes it cannot decode, which is reported as an
            // error instead of being delivered as a null Bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) throw new Exception("The preview could not be shown.");
            return bitmap;
        });
    }

    void downloadPdf(String path, Callback<File> callback) {
        run(callback, () -> {
            byte[] data = request("GET", path, null, null);
            // The file always lands at certificates/certificate.pdf under the cache directory, so
            // each download overwrites the last one.
            File directory = new File(context.getCacheDir(), "certificates");
            // exists() is checked first because mkdirs() also returns false when the directory is
            // already there.
            if (!directory.exists() && !directory.mkdirs()) throw new Exception("Could not prepare download storage.");
            File file = new File(directory, "certificate.pdf");
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
            return file;
        });
    }

    /** Sends the picked file with its name and type, as multipart/form-data to /api/upload. */
    void uploadDocument(Uri uri, String title, String folderId, Callback<JSONObject> callback) {
        run(callback, () -> {
            ContentResolver resolver = context.getContentResolver();
            // getType may return null; the file part then falls back to application/octet-stream
            // below.
            String name = null, type = resolver.getType(uri);
            // The display-name lookup is best effort. A provider that throws, returns no cursor or
            // has no row leaves name null, and the fallback below applies.
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } catch (Exception ignored) {}
            if (name == null) name = uri.getLastPathSegment() == null ? "document" : uri.getLastPathSegment();
            byte[] data;
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null) throw new Exception("Could not read the selected file.");
                // The whole file is read into memory, because Multipart builds the full request
                // body as one array.
                data = read(input);
            }
            // A null title or folderId is sent as an empty field, as Multipart.field handles null.
            Multipart form = new Multipart().field("title", title).field("folder_id", folderId)
                .file("file", name, type == null ? "application/octet-stream" : type, data);
            return json(request("POST", "/api/upload", form.type(), form.bytes()));
        });
    }

    /** Sends the scanned JPEG pages in order, as multipart/form-data to /api/scan-upload. */
    void uploadScan(List<File> pages, String title, String folderId, Callback<JSONObject> callback) {
        run(callback, () -> {
            Multipart form = new Multipart().field("title", title).field("folder_id", folderId);
            // Every page goes under the same field name "page", in list order, with names
            // page-1.jpg, page-2.jpg and so on, so the order is carried both by part position and
            // by the number.
            for (int index = 0; index < pages.size(); index++) {
                try (InputStream input = new java.io.FileInputStream(pages.get(index))) {
                    form.file("page", "page-" + (index + 1) + ".jpg", "image/jpeg", read(input));
                }
            }
            return json(request("POST", "/api/scan-upload", form.type(), form.bytes()));
        });
    }

    private interface Work<T> { T call() throws Exception; }

    /**
     * Exactly one callback is posted for each call. A thrown Exception gives its message, or "The
     * request failed." when the message is null, and the result is forced to null whenever an
     * error is set.
     */
    private static <T> void run(Callback<T> callback, Work<T> work) {
        IO.execute(() -> {
            T result = null; String error = null;
            try { result = work.call(); }
            catch (Exception failure) { error = failure.getMessage() == null ? "The request failed." : failure.getMessage(); }
            // The lambda posted to MAIN can only capture effectively final locals, so the
            // reassigned values are copied first.
            T finalResult = result; String finalError = error;
            MAIN.post(() -> callback.done(finalError == null ? finalResult : null, finalError));
        });
    }

    /**
     * The body is decoded as UTF-8 and must be a JSON object. An empty body or a top-level array
     * throws, and run() then reports the parser's message.
     */
    private static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /** Sends one request with the stored cookies, keeps the cookies it sets and returns the body. */
    private static byte[] request(String method, String path, String type, byte[] body) throws Exception {
        // The base is read once and used both for the URL and as the cookie key, so cookies read
        // and stored here match what the WebView holds for that server.
        String base = server();
        CookieManager cookies = CookieManager.getInstance();
        HttpURLConnection connection;
        // A malformed base address fails here, and the cause is replaced by a short message.
        try { connection = (HttpURLConnection) new URL(base + path).openConnection(); }
        catch (Exception invalid) { throw new Exception("Invalid server address."); }
        // The connection must open within 15 s, and a read may wait up to 60 s between bytes.
        connection.setConnectTimeout(15000); connection.setReadTimeout(60000);
        // Redirects are not followed, so a 3xx answer is returned as is and ends in the status
        // error below.
        connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        String cookie = cookies.getCookie(base);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            int status;
            // Only I/O failures while sending the body or waiting for the status are mapped to the
            // connection message. Failures while reading the body later keep their own message.
            try {
                if (body != null) {
                    connection.setDoOutput(true); connection.setRequestProperty("Content-Type", type);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                }
                status = connection.getResponseCode();
            } catch (java.io.IOException offline) { throw new Exception("Could not reach eDossier. Check your connection and retry."); }
            // Every Set-Cookie value is stored before the status is checked, so even an error
            // answer can change the session. The status line appears under a null key, which is
            // why the key is null-checked.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) for (String value : header.getValue()) cookies.setCookie(base, value);
            }
            // flush() writes the cookies to persistent storage, so a session set here outlives the
            // process.
            cookies.flush();
            // For status 400 and above the body comes from getErrorStream, which can be null when
            // there is no body; that case becomes an empty array.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = stream == null ? new byte[0] : read(stream);
            // Only 2xx counts as success; any other status falls through to the error path.
            if (status >= 200 && status < 300) return data;
            String message = null;
            // A body that is not a JSON object is ignored here. For example, status 401 with body
            // {} gives the sign-in-again text, and status 500 with no body gives "The server
            // answered with an error (500)."
            try { message = json(data).optString("error", null); } catch (Exception ignored) {}
            if (message == null || message.isEmpty()) message = status == 401 ? "Your session has ended. Sign in again." : "The server answered with an error (" + status + ").";
            throw new Exception(message);
        } finally { connection.disconnect(); }
    }

    /**
     * The stream is read to its end in 8192-byte chunks and then closed, so callers hand over the
     * stream.
     */
    private static byte[] read(InputStream input) throws Exception {
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int count;
            while ((count = in.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /** A multipart/form-data body of text fields and files. */
    private static final class Multipart {
        /**
         * type() and bytes() must use this same boundary. Each builder gets its own value from
         * nanoTime.
         */
        private final String boundary = "edossier" + System.nanoTime();
        /**
         * Parts are appended in call order to one in-memory buffer, so the request's part order
         * follows the builder calls.
         */
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();

        Multipart field(String name, String value) throws Exception {
            // The value is encoded as UTF-8, and null becomes an empty field.
            part("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n", (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            return this;
        }

        Multipart file(String name, String fileName, String type, byte[] data) throws Exception {
            // Double quotes are stripped so the quoted filename cannot end early. For example,
            // a"b.txt is sent as ab.txt.
            part("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: " + type + "\r\n\r\n", data);
            return this;
        }

        /**
         * Each part is written as --boundary CRLF, then headers ending in a blank line, then the
         * data, then CRLF.
         */
        private void part(String headers, byte[] data) throws Exception {
            output.write(("--" + boundary + "\r\n" + headers).getBytes(StandardCharsets.UTF_8));
            output.write(data); output.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }

        String type() { return "multipart/form-data; boundary=" + boundary; }

        /**
         * This appends the closing --boundary-- line, so it must be called once and after the last
         * part. A second call would append another terminator.
         */
        byte[] bytes() throws Exception {
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8)); return output.toByteArray();
        }
    }
}
