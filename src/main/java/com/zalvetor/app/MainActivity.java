/*
 * Builds the app's whole interface in code as a single activity: a fixed header, a scrolling
 * content column and a bottom tab bar, which each screen method clears and refills. Startup asks
 * the server for the session through api.prepare. An authenticated reply goes through enter(),
 * which loads the workspace state and calls render(). Otherwise the user gets a password form, an
 * optional verification-code step, or a WebView sign-in overlay that polls until the session is
 * authenticated. The screen and detailId fields choose what render() draws, and every screen reads
 * the shared session and state JSON. Asynchronous callbacks compare screen, detailId or an epoch
 * counter before touching views, so a late reply cannot draw over a newer screen.
 */
package com.zalvetor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final int NAVY = Color.rgb(6,39,94);
    private static final int BLUE = Color.rgb(7,89,201);

    /**
     * Created in onCreate before the first request; every screen, launcher callback and upload or
     * download goes through this client.
     */
    private ApiClient api;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. It runs
     * the debounced document search and the sign-in poll.
     */
    private final Handler handler = new Handler();
    /**
     * The five layout fields below are built once by frame(); show() empties content and tabs on
     * every screen change, while shell keeps hosting the web and drawer overlays.
     */
    private LinearLayout root;
    private FrameLayout shell;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout tabs;
    /**
     * The authenticated reply from api.prepare. Null means signed out, which stops render(),
     * refresh from onResume and the scan result from doing anything.
     */
    private JSONObject session;
    /**
     * Workspace payload from /api/state, holding documents, folders, approvals, notifications and
     * folder_capabilities. Applicant-only accounts get an empty object instead.
     */
    private JSONObject state;
    /**
     * The key render() dispatches on. Any value it does not recognise, including "document" with
     * an empty detailId, falls through to home().
     */
    private String screen = "home";
    private String detailId = "";
    /**
     * Page size used to turn the server's total into a page count; for example a total of 51 gives
     * (51 + 24) / 25 = 3 pages.
     */
    private static final int PAGE = 25;
    /**
     * The filter fields below outlive a single render of the documents screen, so returning to it
     * restores the query, the picker selections and the page.
     */
    private String documentQuery = "";
    private String documentField = "all";
    private String documentStatus = "";
    private String documentSort = "relevance";
    private String documentFolder = "";
    private int documentPage = 1;
    /**
     * Incremented for each search request and whenever the query is cleared. A response whose
     * captured epoch no longer matches is dropped, so only the latest request draws results.
     */
    private int searchEpoch = 0;
    /**
     * True once the user has searched or chosen to browse; it decides whether the results area
     * shows results or the prompt.
     */
    private boolean browseDocuments = false;
    /**
     * The results container of the current documents screen. A search started for an older
     * container is ignored after a re-render.
     */
    private LinearLayout documentResults;
    private Runnable pendingSearch;
    /**
     * Credentials are kept between the password step and the verification step. A non-empty
     * challenge means the next login post must carry the challenge id and code.
     */
    private String pendingEmail="", pendingPassword="", challenge="";
    /**
     * Set just before the save-location picker opens and read back in its callback, because that
     * picker returns only a Uri.
     */
    private String pendingDownloadId="";
    /**
     * showingWeb also stops onResume from refreshing while the sign-in page is open, and it ends
     * the poll loop.
     */
    private View webOverlay; private WebView webView; private boolean showingWeb;
    /**
     * The WebView file-chooser callback still waiting for a result. It is answered with null
     * whenever it is replaced or the overlay closes, so no request stays unanswered.
     */
    private ValueCallback<Uri[]> webFiles;

    /**
     * Launchers are registered as field initializers so the registration happens before the
     * activity starts. A scan that reports an uploaded document id opens that document; any other
     * outcome refreshes if signed in.
     */
    private final ActivityResultLauncher<Intent> scanResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String uploaded = result.getData().getStringExtra("document_id");
                    // The return skips refresh() because document() already loads the new record.
                    if (uploaded != null && !uploaded.isEmpty()) { document(uploaded); return; }
                }
                if (session != null) refresh();
            });

    /**
     * OpenDocument delivers null when the user cancels, and then nothing happens.
     */
    private final ActivityResultLauncher<String[]> uploadPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> { if (uri != null) prepareUpload(uri); });

    /**
     * Launched with a suggested file name. The id is cleared before the checks, so a cancelled
     * pick leaves no stale id for the next download.
     */
    private final ActivityResultLauncher<String> downloadPicker = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("*/*"), uri -> {
                String id = pendingDownloadId; pendingDownloadId = "";
                if (uri == null || id.isEmpty()) return;
                try {
                    // URLEncoder.encode with a charset name declares a checked exception, which
                    // the catch below reports as an invalid reference.
                    api.saveDocument("/api/download?id=" + URLEncoder.encode(id, "UTF-8"), uri, (ignored, error) -> {
                        if (error != null) { issue(error); return; }
                        new AlertDialog.Builder(this).setTitle("Document saved")
                                .setMessage("The original document was saved to the location you selected.")
                                .setPositiveButton("OK", null).show();
                    });
                } catch (Exception exception) { issue("Invalid document reference."); }
            });

    /**
     * parseResult turns the result code and intent into the chosen Uris, or null on cancel. The
     * stored callback is answered once and then cleared.
     */
    private final ActivityResultLauncher<Intent> webFilePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (webFiles == null) return;
                Uri[] selected = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
                webFiles.onReceiveValue(selected); webFiles = null;
            });

    /**
     * Alerts are enabled only when permission is granted. The notifications screen is redrawn
     * either way so its toggle label matches the outcome.
     */
    private final ActivityResultLauncher<String> alertPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted && session != null && state != null) NotificationWorker.enable(this, session, state);
                if ("notifications".equals(screen)) notifications();
            });

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extras pick the starting screen. Nothing is drawn for it until the session
        // and state arrive and render() runs.
        if (getIntent().getBooleanExtra("open_notifications", false)) screen = "notifications";
        String initialDocument = getIntent().getStringExtra("open_document");
        // Because this check runs second, open_document wins when both extras are present.
        if (initialDocument != null && !initialDocument.isEmpty()) { screen = "document"; detailId = initialDocument; }
        api = new ApiClient(this);
        // frame() must run first because show() writes into the content and tabs views it creates.
        frame(); show("Checking your eDossier session…");
        api.prepare((response, error) -> {
            // Any error, missing reply or unauthenticated session leads to the password form.
            if (error == null && response != null && response.optBoolean("authenticated")) enter(response);
            else login();
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent. If state has not loaded yet, the
        // chosen screen waits for the next render().
        super.onNewIntent(intent); setIntent(intent);
        if (intent.getBooleanExtra("open_notifications", false)) {
            screen = "notifications";
            if (state != null) render();
        }
        String requested = intent.getStringExtra("open_document");
        // A requested document replaces any notifications request carried by the same intent.
        if (requested != null && !requested.isEmpty()) { screen = "document"; detailId = requested; if (state != null) render(); }
    }

    @Override protected void onResume() {
        super.onResume(); AppUpdateManager.check(this, false);
        // Skipped while the sign-in overlay is up, since the poll handles that case. On first
        // launch session is still null, so nothing is refreshed here.
        if (session != null && !showingWeb) refresh();
    }

    /**
     * Converts density-independent pixels to pixels, rounded; at density 2.625, dp(56) gives 147.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); return box; }

    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(NAVY); view.setPadding(0, dp(5), 0, dp(6)); return view;
    }

    private Button button(String text, Runnable action) {
        return NativeUi.button(this, text, false, action);
    }

    private void action(String text, Runnable action) {
        content.addView(NativeUi.button(this, text, true, action), NativeUi.spaced(this, 50, 10));
    }

    /**
     * Builds a tappable row in the content column. The detail line is left out when it is null or
     * empty, and the 68dp minimum height keeps one-line cards easy to tap.
     */
    private void card(String title, String detail, Runnable action) {
        LinearLayout card = NativeUi.card(this);
        card.addView(NativeUi.text(this, title, 15, true, NativeUi.INK));
        if (detail != null && !detail.isEmpty()) {
            TextView secondary = NativeUi.text(this, detail, 13, false, NativeUi.MUTED);
            secondary.setPadding(0, dp(5), 0, 0);
            card.addView(secondary);
        }
        card.setMinimumHeight(dp(68)); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setOnClickListener(view -> action.run());
        content.addView(card, NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
    }

    /**
     * Overlays are added to shell above root later, so they cover the header, content and tabs
     * without being rebuilt.
     */
    private void frame() {
        shell = new FrameLayout(this);
        setContentView(shell); NativeUi.fitSystemBars(shell);
        root = column(); root.setBackgroundColor(NativeUi.PALE); shell.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(NativeUi.NAVY);
        header.setPadding(dp(10), 0, dp(18), 0);
        AppIcon menu = new AppIcon(this, "menu", Color.WHITE);
        menu.setContentDescription("Open app drawer"); menu.setOnClickListener(view -> showDrawer());
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = NativeUi.text(this, "eDossier", 21, true, Color.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        content = column(); content.setPadding(dp(18), dp(22), dp(18), dp(28));
        // The scroll view gets zero height and weight 1, so it fills what the 56dp header and the
        // 66dp tab bar leave free; -1 is MATCH_PARENT.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        tabs = new LinearLayout(this); tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(dp(5), dp(4), dp(5), dp(4)); tabs.setBackgroundColor(Color.WHITE);
        root.addView(tabs, new LinearLayout.LayoutParams(-1, dp(66)));
    }

    private void show(String title) {
        // Scrolling back to the top keeps a new screen from opening at the previous screen's
        // scroll position.
        content.removeAllViews(); tabs.removeAllViews(); scroll.scrollTo(0, 0);
        // An empty title skips the heading, which matters when a document record has no title.
        if (!title.isEmpty()) {
            TextView heading = NativeUi.text(this, title, 25, true, NativeUi.NAVY);
            content.addView(heading, NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 14));
        }
    }

    private void issue(String message) {
        new AlertDialog.Builder(this).setTitle("eDossier").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Clears session and challenge so every failure path, cancel or sign-out restarts at the
     * password step. The email typed earlier is filled in again.
     */
    private void login() {
        session = null; challenge="";
        show("Sign in");
        content.addView(label("Use your eDossier account. Your role and folder rights are checked by the server.", 14));
        EditText email = new EditText(this); email.setHint("Email address"); email.setSingleLine();
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setText(pendingEmail); content.addView(email);
        EditText password = new EditText(this); password.setHint("Password"); password.setSingleLine();
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); content.addView(password);
        // The password stays in pendingPassword until sign-in completes or is cancelled, because
        // the verification step posts it again.
        action("Sign in", () -> { pendingEmail=email.getText().toString().trim(); pendingPassword=password.getText().toString(); if(pendingEmail.isEmpty()||pendingPassword.isEmpty()) issue("Enter your email and password."); else authenticate(""); });
        // Opens the server's web sign-in page in the overlay with returnToLogin set, so Back
        // returns here and page loads check for a session.
        content.addView(button("Microsoft sign in or other options", () -> web(ApiClient.server() + "/login", true)));
    }

    private void authenticate(String code) {
        // The challenge fields are added only while a challenge is pending, so the first post
        // sends just email and password. JSON put errors are ignored.
        JSONObject body=new JSONObject(); try{body.put("email",pendingEmail); body.put("password",pendingPassword); if(!challenge.isEmpty()){body.put("challenge_id",challenge); body.put("mfa_code",code);}}catch(Exception ignored){}
        show("Signing in…");
        // On error the user goes back to the step that failed: the password form when no challenge
        // is pending, otherwise the code entry.
        api.post("login", body, (response,error)->{ if(error!=null){issue(error); if(challenge.isEmpty()) login(); else verification(); return;}
            // The server asked for a second factor; its challenge id is kept for the code post.
            if(response.optBoolean("mfa_required")){challenge=response.optString("challenge_id"); verification(); return;}
            // A successful login is confirmed by reading the session again through prepare rather
            // than trusting the login reply.
            pendingPassword=""; api.prepare((prepared,prepareError)->{ if(prepareError==null&&prepared!=null&&prepared.optBoolean("authenticated")) enter(prepared); else {issue(prepareError==null?"Sign in did not complete.":prepareError); login();}});
        });
    }

    private void verification() {
        show("Verification code"); content.addView(label("Enter the code sent to your account.",14));
        // Number input only; the length and content of the code are left to the server.
        EditText code=new EditText(this); code.setHint("Six-digit code"); code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); content.addView(code);
        action("Verify",()->authenticate(code.getText().toString().trim()));
        // Cancel forgets the password, and login() also clears the challenge.
        content.addView(button("Cancel",()->{pendingPassword="";login();}));
    }

    /**
     * Calls closeWeb() first so only one overlay and one poll loop exist at a time.
     */
    private void web(String url, boolean returnToLogin) {
        closeWeb(); showingWeb=true; LinearLayout panel=column(); panel.setBackgroundColor(NativeUi.PALE);
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12),0,dp(12),0); bar.setBackgroundColor(NativeUi.NAVY);
        TextView close=NativeUi.text(this,"‹  Back to app",16,true,Color.WHITE);
        // Back returns to the password form in sign-in mode, or else redraws the current screen.
        close.setGravity(Gravity.CENTER_VERTICAL); close.setOnClickListener(view->{closeWeb(); if(returnToLogin) login(); else render();});
        bar.addView(close,new LinearLayout.LayoutParams(-1,dp(56))); panel.addView(bar);
        webView=new WebView(this); webView.getSettings().setJavaScriptEnabled(true); webView.getSettings().setDomStorageEnabled(true);
        // Any earlier chooser callback is answered with null before the new one is held. Returning
        // true tells the WebView a result will come; if no picker can start, the callback gets
        // null and false is returned.
        webView.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView web,ValueCallback<Uri[]> callback,FileChooserParams params){ if(webFiles!=null) webFiles.onReceiveValue(null); webFiles=callback; try{webFilePicker.launch(params.createIntent()); return true;}catch(Exception ex){webFiles=null;callback.onReceiveValue(null);issue("No file picker is available.");return false;}}});
        // In sign-in mode each finished page load triggers a session check, alongside the timed
        // poll.
        webView.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView web,String pageUrl){if(returnToLogin) checkSignIn();}});
        panel.addView(webView,new LinearLayout.LayoutParams(-1,0,1)); webOverlay=panel;
        shell.addView(panel,new FrameLayout.LayoutParams(-1,-1)); webView.loadUrl(url);
        // While the sign-in overlay is open, the session is polled every 2000 ms in addition to
        // each page load. closeWeb() removes the pending poll, so closing the overlay or the
        // activity ends the loop.
        if(returnToLogin) handler.postDelayed(signInPoll,2000);
    }

    /**
     * Reposts itself every 2000 ms only while showingWeb is true, so clearing that flag or
     * removing the callback ends the loop.
     */
    private final Runnable signInPoll=new Runnable(){@Override public void run(){if(showingWeb){checkSignIn(); handler.postDelayed(this,2000);}}};

    /**
     * Removes the poll and destroys the WebView before the activity goes away.
     */
    @Override protected void onDestroy() { closeWeb(); super.onDestroy(); }

    private void closeWeb() {
        // showingWeb is cleared first so the poll and any in-flight checkSignIn reply stop acting.
        // A pending chooser callback is answered with null.
        showingWeb=false; handler.removeCallbacks(signInPoll); if(webFiles!=null){webFiles.onReceiveValue(null); webFiles=null;}
        if(webOverlay!=null){shell.removeView(webOverlay); webOverlay=null;}
        if(webView!=null){webView.destroy(); webView=null;}
    }

    private void checkSignIn() {
        // showingWeb is checked in the callback because the overlay may have closed while the
        // request ran. If two checks both succeed, the first one closes the overlay and the second
        // is ignored.
        api.prepare((response,error)->{ if(showingWeb&&error==null&&response!=null&&response.optBoolean("authenticated")){closeWeb(); enter(response);}});
    }

    /**
     * Stores the session. Applicant-only accounts skip /api/state and go straight to their
     * certificate home with an empty state.
     */
    private void enter(JSONObject prepared) {
        session = prepared;
        if (session.optBoolean("applicant_only")) {
            state = new JSONObject(); screen = "home"; render();
        } else refresh();
    }

    /**
     * Applicant-only sessions just redraw. Others fetch fresh state, then schedule background
     * checks and redraw.
     */
    private void refresh() {
        if (session != null && session.optBoolean("applicant_only")) { render(); return; }
        api.get("/api/state", (response, error) -> {
            if (error != null) {
                // Session loss is detected from the error text: a case-insensitive match on "sign
                // in" or "session" returns to the login form, and any other error is only shown.
                if (error.toLowerCase(Locale.ROOT).contains("sign in") || error.toLowerCase(Locale.ROOT).contains("session")) login();
                else issue(error);
                return;
            }
            state = response; NotificationWorker.schedule(this, session, state); render(); offerDeviceAlerts();
        });
    }

    /**
     * The flag is written before the dialog appears, so the offer is shown at most once per
     * install even if it is dismissed; it is also skipped when alerts are already on.
     */
    private void offerDeviceAlerts() {
        android.content.SharedPreferences preferences=getSharedPreferences("native_alert_prompt", MODE_PRIVATE);
        if(NotificationWorker.enabled(this)||preferences.getBoolean("offered",false)) return;
        preferences.edit().putBoolean("offered",true).apply();
        new AlertDialog.Builder(this).setTitle("Get eDossier alerts").setMessage("Show Android alerts when new workflow tasks or document updates are found. You can change this in Notifications.").setNegativeButton("Later", null).setPositiveButton("Enable alerts", (dialog,which)->enableAlerts()).show();
    }

    /**
     * Does nothing until both session and state exist. The tab bar is appended after the screen
     * method runs.
     */
    private void render() {
        if (session == null || state == null) return;
        if (session.optBoolean("applicant_only")) { applicantHome(); return; }
        if ("documents".equals(screen)) documents();
        else if ("document".equals(screen) && !detailId.isEmpty()) document(detailId);
        else if ("tasks".equals(screen)) tasks();
        else if ("assistant".equals(screen)) assistant();
        else if ("notifications".equals(screen)) notifications();
        else if ("more".equals(screen)) more();
        else home();
        // Screens that load asynchronously call show() again in their callbacks, which clears the
        // tabs, so they add navigation() again themselves.
        navigation();
    }

    /**
     * Rebuilds the five bottom tabs. Scan and Apps act without changing screen; the others set
     * screen to their lower-cased label, for example "Documents" becomes "documents".
     */
    private void navigation() {
        tabs.removeAllViews();
        String[] labels = {"Home", "Documents", "Tasks", "Scan", "Apps"};
        String[] names = {"home", "documents", "tasks", "scan", "apps"};
        for (int index=0;index<labels.length;index++) {
            // A tab is highlighted only when its label equals screen ignoring case, so document,
            // notification and assistant screens highlight none.
            final String label=labels[index]; boolean active=label.equalsIgnoreCase(screen);
            LinearLayout item=column(); item.setGravity(Gravity.CENTER);
            item.addView(new AppIcon(this,names[index],active?NativeUi.BLUE:NativeUi.MUTED),new LinearLayout.LayoutParams(dp(23),dp(23)));
            TextView text=NativeUi.text(this,label,10,active,active?NativeUi.BLUE:NativeUi.MUTED);
            text.setGravity(Gravity.CENTER); item.addView(text);
            item.setBackground(NativeUi.background(this,active?NativeUi.PALE:Color.WHITE,0,12));
            item.setContentDescription(label);
            item.setOnClickListener(view -> {
                if ("Scan".equals(label)) scan();
                else if ("Apps".equals(label)) showDrawer();
                else { screen = label.toLowerCase(Locale.ROOT); render(); }
            });
            tabs.addView(item,new LinearLayout.LayoutParams(0,dp(58),1));
        }
    }

    /**
     * Admins can always scan. Other users need at least one folder whose capability object has
     * upload true; missing session, state or capabilities mean no.
     */
    private boolean canScan() {
        if (session == null || state == null) return false;
        if ("admin".equals(session.optString("role"))) return true;
        JSONObject capabilities = state.optJSONObject("folder_capabilities");
        if (capabilities == null) return false;
        for (java.util.Iterator<String> keys=capabilities.keys(); keys.hasNext();) {
            JSONObject capability = capabilities.optJSONObject(keys.next());
            if (capability != null && capability.optBoolean("upload")) return true;
        }
        return false;
    }

    private void scan() {
        if (!canScan()) {
            issue("Your account has no folder with upload access."); return;
        }
        scanResult.launch(new Intent(this, ScanActivity.class));
    }

    /**
     * The picker offers PDF, JPEG, PNG, TIFF, Word, Excel and PowerPoint files, plain text and
     * CSV.
     */
    private void chooseUpload() {
        if (!canScan()) { issue("Your account has no folder with upload access."); return; }
        uploadPicker.launch(new String[]{"application/pdf","image/jpeg","image/png","image/tiff","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/vnd.openxmlformats-officedocument.presentationml.presentation","text/plain","text/csv"});
    }

    /**
     * Reads session and state without null checks, so it relies on being reached only from a
     * signed-in screen.
     */
    private void prepareUpload(Uri uri) {
        ArrayList<String> ids=new ArrayList<>(), names=new ArrayList<>();
        // Admins get a root destination first, sent as an empty folder id.
        if ("admin".equals(session.optString("role"))){ids.add(""); names.add("Documents (root)");}
        JSONObject capabilities = state.optJSONObject("folder_capabilities");
        JSONArray folders = state.optJSONArray("folders");
        // A folder is offered only if its capability has upload true. ids and names are parallel
        // lists indexed by the spinner position.
        if(folders!=null) for(int index=0;index<folders.length();index++){ JSONObject folder=folders.optJSONObject(index); if(folder==null) continue; String id=folder.optString("id"); JSONObject capability=capabilities==null?null:capabilities.optJSONObject(id); if(capability!=null&&capability.optBoolean("upload")){ids.add(id); names.add(folder.optString("name"));}}
        if(ids.isEmpty()){issue("No upload folder is available."); return;}
        LinearLayout dialog=column(); dialog.setPadding(dp(18),dp(4),dp(18),dp(4));
        EditText title=new EditText(this); title.setHint("Document title (optional)"); title.setSingleLine(); dialog.addView(title);
        dialog.addView(NativeUi.text(this,"Destination folder",13,true,NativeUi.INK));
        Spinner folder=new Spinner(this); folder.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names)); dialog.addView(folder);
        // A successful upload opens the new document when the reply carries an id, otherwise it
        // refreshes the workspace.
        new AlertDialog.Builder(this).setTitle("Upload document").setMessage("Choose a destination. The file will become a draft while it is processed.").setView(dialog)
            .setPositiveButton("Upload",(ignored,which)->api.uploadDocument(uri,title.getText().toString().trim(),ids.get(folder.getSelectedItemPosition()),(response,error)->{ if(error!=null) issue(error); else {String id=response.optString("id"); if(!id.isEmpty())document(id); else refresh();}}))
            .setNegativeButton("Cancel",null).show();
    }

    /**
     * Missing documents or folders arrays count as zero in the summary card.
     */
    private void home() {
        show("Your workspace");
        content.addView(NativeUi.text(this, session.optString("company") + " · " + session.optString("role"), 14, false, NativeUi.MUTED), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 18));
        JSONArray documents = state.optJSONArray("documents");
        JSONArray folders = state.optJSONArray("folders");
        LinearLayout stats = NativeUi.card(this);
        stats.addView(NativeUi.text(this, (documents==null?0:documents.length())+" documents  ·  "+(folders==null?0:folders.length())+" folders", 17, true, NativeUi.NAVY));
        stats.addView(NativeUi.text(this, "Available in your workspace", 13, false, NativeUi.MUTED));
        content.addView(stats, NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 14));
        EditText search = new EditText(this); search.setHint("Find by title, reference or document text"); search.setSingleLine(true); search.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(NativeUi.background(this,Color.WHITE,NativeUi.LINE,12)); search.setPadding(dp(16),0,dp(16),0);
        content.addView(search, NativeUi.spaced(this, 52, 8));
        // Both the keyboard search action and the button below go through openSearch.
        search.setOnEditorActionListener((view,action,event)->{ if(action==android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH){openSearch(search.getText().toString()); return true;} return false; });
        content.addView(button("Search documents", () -> openSearch(search.getText().toString())), NativeUi.spaced(this, 48, 18));
        content.addView(NativeUi.text(this, "Apps", 19, true, NativeUi.NAVY), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        appGrid(content, false);
        JSONArray approvals = state.optJSONArray("approvals");
        if (approvals != null && approvals.length() > 0) {
            content.addView(NativeUi.text(this, "Waiting for review", 18, true, NativeUi.NAVY), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
            // Shows at most the first five approvals, skipping entries that are not objects.
            for (int index = 0; index < Math.min(5, approvals.length()); index++) {
                JSONObject item = approvals.optJSONObject(index);
                if (item != null) card(item.optString("title"), "Awaiting assignment", () -> document(item.optString("document_id")));
            }
        }
    }

    /**
     * An empty query leaves browseDocuments false, so the documents screen shows its prompt
     * instead of listing everything; the page resets to 1.
     */
    private void openSearch(String value) { documentQuery=value.trim(); documentPage=1; browseDocuments=!documentQuery.isEmpty(); screen="documents"; render(); }

    /**
     * Applicant home lists one card per workspace in the session and has no tab bar, so it clears
     * the tabs.
     */
    private void applicantHome() {
        show("Your certificates");
        content.addView(NativeUi.text(this, "Request a certificate, follow its status and download it when issued.", 15, false, NativeUi.MUTED), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 16));
        JSONArray organisations = session.optJSONArray("workspaces");
        if (organisations!=null) for(int index=0;index<organisations.length();index++){ JSONObject item=organisations.optJSONObject(index); if(item!=null) card(item.optString("name"),"Open certificate services",()->openCertificates(item.optString("id"))); }
        content.addView(button("Sign out",this::signOut)); tabs.removeAllViews();
    }

    /**
     * An empty or null organisation id starts the certificate screen without the applicant_org
     * extra.
     */
    private void openCertificates(String organisationId) {
        Intent intent=new Intent(this,CertificateActivity.class);
        if(organisationId!=null&&!organisationId.isEmpty()) intent.putExtra("applicant_org",organisationId);
        startActivity(intent);
    }

    /**
     * isNull is true for both a missing read_at and a JSON null, so either one counts as unread.
     */
    private int unreadCount() { int count=0; JSONArray notes=state.optJSONArray("notifications"); if(notes!=null) for(int index=0;index<notes.length();index++){ JSONObject item=notes.optJSONObject(index); if(item!=null&&item.isNull("read_at"))count++; } return count; }

    private void notifications() {
        show("Notifications"); content.addView(label(unreadCount()+" unread updates",15));
        // The toggle shows as enabled only when alerts are switched on and the platform permission
        // is held.
        boolean enabled=NotificationWorker.enabled(this)&&NotificationWorker.permitted(this);
        action(enabled?"Disable device alerts":"Enable device alerts",()->{ if(enabled){NotificationWorker.disable(this);notifications();navigation();} else enableAlerts(); });
        content.addView(label("Device alerts check for new updates periodically. Open this inbox for current notices.",13));
        card("Refresh notifications","Check for recent updates",this::refresh);
        // "Mark all read" appears only when something is unread; success refreshes state, which
        // redraws the current screen.
        if(unreadCount()>0) content.addView(button("Mark all read",()->api.post("read-notifications",new JSONObject(),(data,error)->{if(error!=null)issue(error);else refresh();})));
        JSONArray notes=state.optJSONArray("notifications");
        if(notes==null||notes.length()==0) content.addView(label("No notifications yet.",14));
        else for(int index=0;index<notes.length();index++){ JSONObject item=notes.optJSONObject(index); if(item!=null) card((item.isNull("read_at")?"● ":"")+NoticeText.forEvent(item.optString("event")),item.optString("created_at"),()->openNotice(item)); }
        navigation();
    }

    private void enableAlerts() {
        // From API 33 on, POST_NOTIFICATIONS is a runtime permission. Without it the request is
        // launched and enabling continues in alertPermission.
        if(Build.VERSION.SDK_INT>=33&&ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ alertPermission.launch(Manifest.permission.POST_NOTIFICATIONS); return; }
        NotificationWorker.enable(this,session,state); screen="notifications"; notifications(); navigation();
    }

    private void openNotice(JSONObject item) {
        String documentId=item.optString("document_id");
        // The comparison with the text "null" catches a JSON null, which optString turns into that
        // string.
        if(!documentId.isEmpty()&&!"null".equals(documentId)) document(documentId);
        else if("email.attachments_received".equals(item.optString("event"))) issue("Email intake is available in the eDossier web workspace.");
        else {screen="tasks"; tasks();}
    }

    /**
     * Rebuilds the search screen from the stored query and filters. Results appear only after a
     * search or browse, never on a fresh visit with an empty query.
     */
    private void documents() {
        show("Find documents");
        content.addView(NativeUi.text(this, "Search the same indexed repository as the web workspace. Results follow your document access rights.", 14, false, NativeUi.MUTED), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 14));
        // The text is restored before the TextWatcher is attached, so restoring it does not start
        // a search.
        EditText search = new EditText(this); search.setHint("Title, reference or document text"); search.setSingleLine(true); search.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH); search.setText(documentQuery);
        search.setBackground(NativeUi.background(this,Color.WHITE,NativeUi.LINE,12)); search.setPadding(dp(16),0,dp(16),0); content.addView(search, NativeUi.spaced(this,52,12));
        String[] fieldLabels={"All content","Name","Reference","Creator","File type"}, fieldValues={"all","name","reference","creator","type"};
        String[] statusLabels={"Any status","Draft","Returned","In review","Published"}, statusValues={"","draft","returned","in_review","published"};
        String[] sortLabels={"Best match","Newest","Oldest"}, sortValues={"relevance","newest","oldest"};
        // folderLabels and folderIds are parallel lists; position 0 means all accessible folders,
        // sent as an empty id.
        ArrayList<String> folderLabels=new ArrayList<>(), folderIds=new ArrayList<>(); folderLabels.add("All accessible folders"); folderIds.add("");
        JSONArray folders=state.optJSONArray("folders");
        if(folders!=null) for(int index=0;index<folders.length();index++){JSONObject folder=folders.optJSONObject(index); if(folder!=null){folderLabels.add(folder.optString("name")); folderIds.add(folder.optString("id"));}}
        Spinner fieldPicker=searchPicker(fieldLabels,fieldValues,documentField), statusPicker=searchPicker(statusLabels,statusValues,documentStatus);
        Spinner sortPicker=searchPicker(sortLabels,sortValues,documentSort), folderPicker=searchPicker(folderLabels.toArray(new String[0]),folderIds.toArray(new String[0]),documentFolder);
        // The filter pickers start hidden and the "Search options" button shows or hides them.
        LinearLayout options=column(); options.setVisibility(View.GONE);
        content.addView(button("Search options",()->options.setVisibility(options.getVisibility()==View.GONE?View.VISIBLE:View.GONE)),NativeUi.spaced(this,48,10));
        options.addView(NativeUi.text(this,"Search in",12,true,NativeUi.MUTED)); options.addView(fieldPicker,NativeUi.spaced(this,48,8));
        options.addView(NativeUi.text(this,"Status",12,true,NativeUi.MUTED)); options.addView(statusPicker,NativeUi.spaced(this,48,8));
        options.addView(NativeUi.text(this,"Order",12,true,NativeUi.MUTED)); options.addView(sortPicker,NativeUi.spaced(this,48,8));
        options.addView(NativeUi.text(this,"Folder",12,true,NativeUi.MUTED)); options.addView(folderPicker,NativeUi.spaced(this,48,12));
        content.addView(options);
        documentResults=column(); content.addView(documentResults);
        // The keyboard search action searches at once. It does not cancel a queued debounced
        // search, but the epoch check lets only the latest reply draw.
        search.setOnEditorActionListener((view,action,event)->{ if(action==android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH){documentQuery=search.getText().toString().trim(); documentPage=1; browseDocuments=true; searchDocuments(documentResults); return true;} return false;});
        // Each keystroke cancels the queued search and queues a new one 350 ms later. Clearing the
        // box while not browsing bumps the epoch to drop in-flight results and shows the prompt.
        search.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence text,int start,int count,int after){} @Override public void onTextChanged(CharSequence text,int start,int before,int count){documentQuery=text.toString().trim(); documentPage=1; if(pendingSearch!=null)handler.removeCallbacks(pendingSearch); if(documentQuery.isEmpty()&&!browseDocuments){searchEpoch++; searchPrompt(documentResults); return;} browseDocuments=true; final LinearLayout layout=documentResults; pendingSearch=()->searchDocuments(layout); handler.postDelayed(pendingSearch,350);} @Override public void afterTextChanged(Editable text){} });
        // Any picker change re-reads all four pickers. The search reruns from page 1 only while
        // browsing; otherwise the values are just kept for the next search.
        AdapterView.OnItemSelectedListener filterChanged=new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){documentField=fieldValues[fieldPicker.getSelectedItemPosition()]; documentStatus=statusValues[statusPicker.getSelectedItemPosition()]; documentSort=sortValues[sortPicker.getSelectedItemPosition()]; documentFolder=folderIds.get(folderPicker.getSelectedItemPosition()); if(browseDocuments){documentPage=1; searchDocuments(documentResults);}} @Override public void onNothingSelected(AdapterView<?> parent){}};
        fieldPicker.setOnItemSelectedListener(filterChanged); statusPicker.setOnItemSelectedListener(filterChanged); sortPicker.setOnItemSelectedListener(filterChanged); folderPicker.setOnItemSelectedListener(filterChanged);
        if(browseDocuments) searchDocuments(documentResults); else searchPrompt(documentResults);
    }

    /**
     * Selects the entry whose value equals the stored one. With no match the spinner keeps its
     * first entry, for example "Any status" for an empty status.
     */
    private Spinner searchPicker(String[] labels,String[] values,String selected){Spinner picker=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,labels); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); picker.setAdapter(adapter); for(int index=0;index<values.length;index++) if(values[index].equals(selected)){picker.setSelection(index); break;} picker.setBackground(NativeUi.background(this,Color.WHITE,NativeUi.LINE,12)); picker.setPadding(dp(12),0,dp(8),0); return picker;}

    private void searchPrompt(LinearLayout layout) {
        layout.removeAllViews();
        layout.addView(NativeUi.text(this,"Find the document you need",18,true,NativeUi.NAVY),NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,6));
        layout.addView(NativeUi.text(this,"Search by name, reference or content, or browse the documents you can access.",14,false,NativeUi.MUTED),NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,12));
        // Browsing starts at page 1 with whatever query is stored, which may be empty.
        layout.addView(button("Browse all documents",()->{browseDocuments=true; documentPage=1; searchDocuments(layout);}));
    }

    /**
     * Ignored unless the documents screen is showing and the layout is the current results
     * container. The epoch is captured before the request so a stale reply can be recognised.
     */
    private void searchDocuments(LinearLayout layout) {
        if(!"documents".equals(screen)||layout!=documentResults) return;
        int epoch=++searchEpoch; layout.removeAllViews(); layout.addView(label("Searching documents…",14));
        api.get(RepositoryQuery.path(documentQuery,documentField,documentStatus,documentSort,documentFolder,documentPage),(data,error)->{
            // The same checks run again when the reply arrives, because the user may have typed,
            // paged or left in the meantime.
            if(epoch!=searchEpoch||!"documents".equals(screen)||layout!=documentResults) return; layout.removeAllViews();
            if(error!=null){layout.addView(label(error,14)); layout.addView(button("Retry search",()->searchDocuments(layout))); return;}
            JSONArray documents=data.optJSONArray("documents"); int total=data.optInt("total",0);
            layout.addView(NativeUi.text(this,total+" matching document"+(total==1?"":"s"),14,true,NativeUi.NAVY),NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,12));
            if(documents==null||documents.length()==0){layout.addView(label("No matching documents. Try another term or filter.",14));return;}
            // The subtitle shows the reference, or the filename when there is none, then the state
            // with underscores replaced by spaces, for example "in review".
            for(int index=0;index<documents.length();index++){JSONObject item=documents.optJSONObject(index); if(item==null)continue; LinearLayout row=NativeUi.card(this); row.addView(NativeUi.text(this,item.optString("title"),15,true,NativeUi.INK)); String reference=item.optString("reference"); row.addView(NativeUi.text(this,(reference.isEmpty()?item.optString("filename"):reference)+" · "+item.optString("state").replace('_',' '),12,false,NativeUi.MUTED)); String snippet=item.optString("snippet"); if(!snippet.isEmpty()) row.addView(NativeUi.text(this,snippet,13,false,NativeUi.MUTED)); row.setContentDescription("Open document "+item.optString("title")); row.setOnClickListener(view->document(item.optString("id"))); layout.addView(row,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,10));}
            // Rounds the page count up and never returns less than one; a total of 0 gives 1 page
            // and 26 gives 2.
            int pages=Math.max(1,(total+PAGE-1)/PAGE);
            // Paging controls appear only with more than one page. Previous is left out on page 1
            // and Next on the last page.
            if(pages>1){LinearLayout controls=new LinearLayout(this); controls.setGravity(Gravity.CENTER_VERTICAL); if(documentPage>1)controls.addView(button("Previous",()->{documentPage--; searchDocuments(layout);}),new LinearLayout.LayoutParams(0,dp(48),1)); TextView indicator=NativeUi.text(this,"Page "+documentPage+" of "+pages,13,false,NativeUi.MUTED); indicator.setGravity(Gravity.CENTER); controls.addView(indicator,new LinearLayout.LayoutParams(0,dp(48),1)); if(documentPage<pages)controls.addView(button("Next",()->{documentPage++; searchDocuments(layout);}),new LinearLayout.LayoutParams(0,dp(48),1)); layout.addView(controls,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,8));}
        });
    }

    /**
     * Sets detailId and screen before the request so the callback can tell whether the user has
     * moved on.
     */
    private void document(String id) {
        detailId = id; screen = "document"; show("Document"); content.addView(label("Loading…",14));
        try {
            api.get("/api/document?id=" + URLEncoder.encode(id, "UTF-8"), (response, error) -> {
                // Drops the reply if another screen or another document is now showing.
                if (!"document".equals(screen) || !id.equals(detailId)) return;
                if (error != null) { issue(error); return; }
                JSONObject document = response.optJSONObject("record");
                if (document == null) return;
                show(document.optString("title")); content.addView(label(document.optString("state") + " · Version " + document.optInt("version"), 15)); content.addView(label(document.optString("filename"), 13));
                JSONObject permissions = response.optJSONObject("permissions");
                String text = response.optString("text");
                // Shows at most the first 3500 characters of the extracted text; the button below
                // swaps in the full text.
                TextView preview = label(text.isEmpty()?"Text is processing or unavailable.":text.substring(0, Math.min(3500,text.length())),14);
                content.addView(preview);
                if(text.length()>3500)content.addView(button("Read all extracted text",()->preview.setText(text)),NativeUi.spaced(this,48,10));
                // A first-page thumbnail is requested only when processing is ready and the scan
                // status is clean, and the request names the record's version. A failed preview
                // leaves the image empty.
                if("ready".equals(document.optString("processing_state"))&&"clean".equals(document.optString("scan_status"))){content.addView(NativeUi.text(this,"First-page preview",15,true,NativeUi.NAVY),NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,6)); ImageView thumbnail=new ImageView(this); thumbnail.setAdjustViewBounds(true); thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER); content.addView(thumbnail,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,12)); try{api.previewImage("/api/preview?id="+URLEncoder.encode(id,"UTF-8")+"&version="+document.optInt("version"),(bitmap,previewError)->{if(!"document".equals(screen)||!id.equals(detailId)||bitmap==null)return; thumbnail.setImageBitmap(bitmap);});}catch(Exception ignored){}}
                // Download appears only with the download permission and a clean scan. Slashes in
                // the filename become underscores for the suggested name, and "document" is used
                // when there is no filename.
                if(permissions!=null&&permissions.optBoolean("download")&&"clean".equals(document.optString("scan_status"))) action("Download original",()->{pendingDownloadId=id;String name=document.optString("filename","document");downloadPicker.launch(name.replace('/','_').replace('\\','_'));});
                String role=session.optString("role");
                // Submit appears for admin, reviewer or contributor roles, only on the owner's own
                // draft or returned document. The fallbacks -1 and -2 differ, so missing ids never
                // match.
                if(("admin".equals(role)||"reviewer".equals(role)||"contributor".equals(role))&&document.optInt("owner_id",-1)==session.optInt("user_id",-2)&&("draft".equals(document.optString("state"))||"returned".equals(document.optString("state")))) action("Submit for review",()->confirmSubmit(id,document.optString("title")));
                // The share card is added asynchronously, so it may appear after the other
                // actions.
                if("published".equals(document.optString("state"))) shareAction(id,document.optString("title"));
                // Offers a way back to the decision form when the review in progress refers to
                // this document.
                if(activeReviewTask!=null&&id.equals(activeReviewTask.optString("document_id"))) card("Return to review","Continue your pending decision",()->review(activeReviewTask,activeFinalApproval));
                navigation();
            });
        } catch (Exception exception) { issue("Invalid document reference."); }
    }

    /**
     * Adds the share card only if the server reports can_share and the same document is still on
     * screen; any error adds nothing.
     */
    private void shareAction(String id,String title){
        try{api.get("/api/share-list?id="+URLEncoder.encode(id,"UTF-8"),(response,error)->{if(!"document".equals(screen)||!id.equals(detailId)||error!=null||response==null||!response.optBoolean("can_share"))return; card("Share document","Create an expiring link for WhatsApp or email",()->confirmShare(id,title));});}catch(Exception ignored){}
    }

    private void confirmShare(String id,String title){
        // The expiry is now plus 86,400,000 ms (24 hours) written as a UTC timestamp; a request at
        // 10:00:00Z sends 10:00:00Z the next day. The returned link goes to the system share
        // chooser.
        new AlertDialog.Builder(this).setTitle("Share document?").setMessage("Create a link to "+title+" that expires in 24 hours. Anyone with the link can open this published document until it expires.").setNegativeButton("Cancel",null).setPositiveButton("Create link",(dialog,which)->{JSONObject body=new JSONObject(); try{body.put("id",id);java.text.SimpleDateFormat limit=new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ROOT);limit.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));body.put("expires_at",limit.format(new java.util.Date(System.currentTimeMillis()+86400000)));}catch(Exception ignored){} api.post("share-create-link",body,(data,error)->{ if(error!=null)issue(error); else {Intent send=new Intent(Intent.ACTION_SEND);send.setType("text/plain");send.putExtra(Intent.EXTRA_SUBJECT,title);send.putExtra(Intent.EXTRA_TEXT,title+"\n"+data.optString("link"));startActivity(Intent.createChooser(send,"Share via WhatsApp or email"));}});}).show();
    }

    private void confirmSubmit(String id, String title) {
        // A successful submit shows a confirmation and refreshes the workspace state.
        new AlertDialog.Builder(this).setTitle("Submit for review?").setMessage(title).setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", (dialog, which) -> { JSONObject body=new JSONObject(); try{body.put("id", id);}catch(Exception ignored){} api.post("submit", body, (data,error)->{ if(error!=null)issue(error); else {issue("Submitted for review."); refresh();} }); }).show();
    }

    /**
     * The review opened last, kept so document() can offer a return to it; a completed decision
     * clears it.
     */
    private JSONObject activeReviewTask;
    private boolean activeFinalApproval;

    /**
     * Fetches review tasks and then final-approval tasks one after the other. A review-task error
     * stops everything, while an approval-task error just leaves those tasks out.
     */
    private void tasks() {
        show("My tasks"); content.addView(label("Loading assigned reviews…",14));
        api.get("/api/workflow-tasks",(workflow,workflowError)->{
            if(workflowError!=null){issue(workflowError); return;}
            JSONArray reviews=workflow.optJSONArray("tasks");
            api.get("/api/approver-tasks",(approvals,approvalError)->{
                if(!"tasks".equals(screen)) return;
                show("My tasks");
                // The count adds both lists, treating missing arrays as empty, so "All caught up"
                // appears only when neither list has an entry.
                int count=(reviews==null?0:reviews.length())+(approvals==null||approvals.optJSONArray("tasks")==null?0:approvals.optJSONArray("tasks").length());
                if(count==0) card("All caught up","No review or approval tasks are assigned to you.",()->{});
                tasksList(reviews,false);
                if(approvalError==null&&approvals!=null) tasksList(approvals.optJSONArray("tasks"),true);
                navigation();
            });
        });
    }

    /**
     * The answers column belongs to this render only; re-rendering replaces it, and replies for
     * the old column are then ignored.
     */
    private void assistant() {
        show("Sillage AI assistant");
        content.addView(NativeUi.text(this,"Ask about documents you can access. Answers cite their source documents.",14,false,NativeUi.MUTED),NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,14));
        EditText question=new EditText(this); question.setHint("Ask a question about your documents"); question.setMinLines(2); question.setMaxLines(4);
        question.setBackground(NativeUi.background(this,Color.WHITE,NativeUi.LINE,12)); question.setPadding(dp(14),dp(12),dp(14),dp(12));
        content.addView(question,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,10));
        LinearLayout answers=column();
        content.addView(button("Ask Sillage",()->askAssistant(question,answers)),NativeUi.spaced(this,48,12));
        content.addView(answers);
        card("My pending tasks","Open your review and approval queue",()->{screen="tasks";render();});
        navigation();
    }

    /**
     * Questions must be 3 to 600 characters after trimming. The question is echoed with a
     * placeholder reply, and the input is cleared before the server answers.
     */
    private void askAssistant(EditText input,LinearLayout answers){String text=input.getText().toString().trim(); if(text.length()<3){issue("Enter a question of at least three characters.");return;} if(text.length()>600){issue("Keep the question under 600 characters.");return;} JSONObject body=new JSONObject(); try{body.put("question",text); body.put("language","en"); JSONObject context=new JSONObject(); context.put("route","mobile"); context.put("role",session.optString("role")); body.put("context",context);}catch(Exception ignored){} TextView question=NativeUi.text(this,"You: "+text,14,true,NativeUi.INK); answers.addView(question,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,8)); TextView reply=NativeUi.text(this,"Reading your accessible documents…",14,false,NativeUi.MUTED); answers.addView(reply,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,12)); input.setText("");
        // The reply is dropped if the user left the assistant or its answers column is detached.
        // Each cited source with an id becomes a button that opens the document.
        api.post("assistant",body,(response,error)->{ if(!"assistant".equals(screen)||answers.getParent()==null)return; if(error!=null){reply.setText(error);return;} reply.setText(response.optString("answer","No answer was returned.")); JSONArray references=response.optJSONArray("references"); if(references!=null)for(int index=0;index<references.length();index++){JSONObject source=references.optJSONObject(index); if(source==null)continue; String id=source.optString("id"); String sourceTitle=source.optString("title"); if(!id.isEmpty())answers.addView(button("Open source: "+sourceTitle,()->document(id)),NativeUi.spaced(this,48,8));}});} 

    /**
     * finalApproval picks both the card subtitle and the decision endpoint used later.
     */
    private void tasksList(JSONArray list, boolean finalApproval) {
        if (list == null) return;
        for (int index = 0; index < list.length(); index++) {
            JSONObject task = list.optJSONObject(index); if (task == null) continue;
            card(task.optString("title"), finalApproval ? "Final approval" : "Review required", () -> review(task, finalApproval));
        }
    }

    /**
     * Remembers the task so the document view can lead back here.
     */
    private void review(JSONObject task, boolean finalApproval) {
        activeReviewTask=task; activeFinalApproval=finalApproval;
        show(finalApproval ? "Final approval" : "Review document");
        content.addView(label(task.optString("title"),17));
        content.addView(button("Read document", () -> document(task.optString("document_id"))));
        EditText remarks = new EditText(this); remarks.setHint("Decision note (required to return)"); content.addView(remarks);
        content.addView(button("Approve", () -> decide(task, finalApproval, "approve", remarks.getText().toString())));
        content.addView(button("Return", () -> decide(task, finalApproval, "return", remarks.getText().toString())));
        navigation();
    }

    /**
     * Returning needs at least five characters of remarks after trimming, so "ok" is refused,
     * while approving needs none. The remarks are sent untrimmed.
     */
    private void decide(JSONObject task, boolean finalApproval, String decision, String remarks) {
        if ("return".equals(decision) && remarks.trim().length() < 5) { issue("Enter a return reason."); return; }
        new AlertDialog.Builder(this).setTitle(decision + " document?").setMessage(task.optString("title")).setNegativeButton("Cancel", null)
                .setPositiveButton("Confirm", (dialog, which) -> {
                    JSONObject body = new JSONObject();
                    try { body.put("id", task.optString("document_id")); body.put("decision", decision); body.put("remarks", remarks);
                        // Final approvals name the approval id and document version; reviews name
                        // the workflow task id instead.
                        if (finalApproval){ body.put("approval_id", task.optString("approval_id")); body.put("version", task.optInt("document_version")); }
                        else body.put("task_id", task.optString("id")); } catch (Exception ignored) {}
                    api.post(finalApproval ? "decide" : "workflow-decide", body, (data, error) -> {
                        if (error != null) { issue(error); return; }
                        // After a decision the active review is forgotten and the task list is
                        // reloaded.
                        activeReviewTask=null; screen="tasks"; tasks();
                    });
                }).show();
    }

    private void more() { show("Apps"); appGrid(content,true); }

    /**
     * Non-null while the drawer is open; showDrawer uses it to refuse a second drawer.
     */
    private FrameLayout drawerShade;

    /**
     * The panel is 370dp wide or 90% of the screen, whichever is smaller; on a 1080 px screen at
     * density 3 that gives 972 px rather than 1110. Tapping the scrim closes it.
     */
    private void showDrawer(){
        if(session==null||drawerShade!=null)return;
        FrameLayout shade=drawerShade=new FrameLayout(this);
        View scrim=new View(this); scrim.setBackgroundColor(0x99082043); scrim.setOnClickListener(view->closeDrawer()); shade.addView(scrim,new FrameLayout.LayoutParams(-1,-1));
        ScrollView panelScroll=new ScrollView(this); panelScroll.setFillViewport(true); panelScroll.setBackgroundColor(NativeUi.PALE);
        int width=Math.min(dp(370),(int)(getResources().getDisplayMetrics().widthPixels*0.9f));
        shade.addView(panelScroll,new FrameLayout.LayoutParams(width,-1,Gravity.START));
        LinearLayout panel=column(); panel.setPadding(dp(16),dp(18),dp(16),dp(30)); panelScroll.addView(panel);
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(NativeUi.text(this,"Apps",24,true,NativeUi.NAVY),new LinearLayout.LayoutParams(0,-2,1));
        TextView close=NativeUi.text(this,"×",30,false,NativeUi.INK); close.setGravity(Gravity.CENTER); close.setContentDescription("Close app drawer"); close.setOnClickListener(view->closeDrawer()); header.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); panel.addView(header,NativeUi.spaced(this,-2,4));
        panel.addView(NativeUi.text(this,session.optString("company"),13,false,NativeUi.MUTED),NativeUi.spaced(this,-2,18)); appGrid(panel,false);
        shell.addView(shade,new FrameLayout.LayoutParams(-1,-1));
    }

    private void closeDrawer(){ if(drawerShade!=null){shell.removeView(drawerShade); drawerShade=null;} }

    /**
     * Closes the drawer before running the action. Grids in the content column use this too, where
     * closing is a no-op.
     */
    private void drawerAction(Runnable action){ closeDrawer(); action.run(); }

    /**
     * Builds the grouped app icons for the drawer, home or Apps screen; compact adds the account
     * line at the end.
     */
    private void appGrid(LinearLayout target, boolean compact) {
        target.addView(NativeUi.text(this, "WORKSPACE", 12, true, NativeUi.MUTED), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        Runnable home=()->{screen="home"; render();}, documents=()->{screen="documents"; render();}, tasks=()->{screen="tasks"; render();}, notifications=()->{screen="notifications"; render();};
        // Scan and Upload are shown only when the user can upload to some folder.
        Runnable[] workspace={home,documents,tasks,notifications,this::scan,this::chooseUpload};
        // Without upload rights only the first four actions are used, matching the four labels.
        if(canScan()) gridIcons(target,new String[]{"Home","Documents","My tasks","Notifications","Scan","Upload"},new String[]{"home","documents","tasks","notifications","scan","upload"},workspace);
        else gridIcons(target,new String[]{"Home","Documents","My tasks","Notifications"},new String[]{"home","documents","tasks","notifications"},java.util.Arrays.copyOf(workspace,4));
        target.addView(NativeUi.text(this, "SERVICES", 12, true, NativeUi.MUTED), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        // The certificates entry appears only when the session's modules object has certificates
        // set to true.
        if (session.optJSONObject("modules") != null && session.optJSONObject("modules").optBoolean("certificates")) gridIcons(target,new String[]{"Sillage AI","Certificates"},new String[]{"assistant","certificates"},new Runnable[]{()->{screen="assistant"; render();},()->openCertificates("")});
        else gridIcons(target,new String[]{"Sillage AI"},new String[]{"assistant"},new Runnable[]{()->{screen="assistant"; render();}});
        target.addView(NativeUi.text(this, "ACCOUNT", 12, true, NativeUi.MUTED), NativeUi.spaced(this, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        gridIcons(target,new String[]{"Updates","Sign out"},new String[]{"update","signout"},new Runnable[]{()->AppUpdateManager.check(this,true),this::signOut});
        if (compact) target.addView(NativeUi.text(this, session.optString("email") + " · " + session.optString("role"), 12, false, NativeUi.MUTED));
    }

    /**
     * Content grids use 5 columns from 600dp up, 4 from 360dp and 3 below; drawer grids always use
     * 3. Short rows are padded with empty cells so widths stay equal, so six items in four columns
     * give rows of 4 and 2 plus two spacers.
     */
    private void gridIcons(LinearLayout target,String[] labels,String[] icons,Runnable[] actions){int width=getResources().getConfiguration().screenWidthDp; int columns=target==content?(width>=600?5:width>=360?4:3):3; for(int start=0;start<labels.length;start+=columns){LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); for(int offset=0;offset<columns;offset++){int i=start+offset; LinearLayout.LayoutParams cellParam=new LinearLayout.LayoutParams(0,dp(78),1); if(i>=labels.length){row.addView(new View(this),cellParam); continue;} final Runnable action=actions[i]; LinearLayout item=column(); item.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL); item.setPadding(dp(2),dp(4),dp(2),0); FrameLayout iconWell=new FrameLayout(this); iconWell.setBackground(NativeUi.background(this,0xffe4f0ff,0,14)); iconWell.addView(new AppIcon(this,icons[i],NativeUi.BLUE),new FrameLayout.LayoutParams(dp(27),dp(27),Gravity.CENTER)); item.addView(iconWell,new LinearLayout.LayoutParams(dp(42),dp(42))); TextView labelView=NativeUi.text(this,labels[i],11,true,NativeUi.INK); labelView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL); labelView.setMaxLines(2); labelView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.topMargin=dp(4); item.addView(labelView,labelParams); item.setContentDescription(labels[i]); item.setOnClickListener(view -> drawerAction(action)); row.addView(item,cellParam);} target.addView(row,NativeUi.spaced(this,LinearLayout.LayoutParams.WRAP_CONTENT,4));}}

    /**
     * Whatever the logout reply, alerts are disabled and all WebView cookies removed. The session
     * is reset and the login form shown only after cookie removal reports back.
     */
    private void signOut() { api.post("logout",new JSONObject(),(data,error)->{NotificationWorker.disable(this);android.webkit.CookieManager.getInstance().removeAllCookies(done->{session=null; login();});}); }
}
