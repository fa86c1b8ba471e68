/*
 * Runs the certificate request and approval screens, talking to the portal's JSON endpoints
 * through ApiClient and redrawing one scrolling body column for each view. onCreate builds the
 * fixed frame, then either loads the session first (staff mode) or goes straight to the list when
 * an applicant_org extra is present (applicant mode); that mode picks the list, submit and
 * download URLs. load fetches applications and templates, showList draws them as cards, and
 * detail, prepare, decisionNote and confirmAction move a request through draft, review, approval
 * and issue, each reply redrawing detail from the returned application. State shared across these
 * calls is the session, the template array, the scope tab and a request serial.
 */
package com.zalvetor.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native e-certificate workspace backed by the portal's JSON endpoints. */
public final class CertificateActivity extends AppCompatActivity {
    private ApiClient api;
    private LinearLayout root;
    private LinearLayout body;
    /**
     * Session JSON from /api/session, set before the first load in staff mode; applicant mode
     * never fetches it, and role() answers "applicant" without reading it.
     */
    private JSONObject session;
    /**
     * Template objects from the latest list reply; the spinner in apply and the dialog in prepare
     * build their name lists in this same order, so a chosen position is used directly as an index
     * here.
     */
    private JSONArray templates = new JSONArray();
    /**
     * Organisation segment placed into applicant URLs; an empty value means staff mode throughout.
     */
    private String applicantOrg = "";
    /**
     * Either "mine" or "queue", the lowercased tab label, sent as the scope query of the staff
     * list.
     */
    private String scope = "mine";
    /**
     * Bumped by each load and captured by its callback; only the reply whose captured value still
     * matches is drawn, so after tapping Queue then Mine quickly, a late Queue reply is dropped.
     */
    private int requestSerial;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);
        applicantOrg = getIntent().getStringExtra("applicant_org");
        if (applicantOrg == null) applicantOrg = "";
        // The frame must exist before any request, because load and its error card draw into body.
        frame();
        if (applicantOrg.isEmpty()) {
            // In staff mode the list waits for the session, since role() and detail need it; a
            // session error only shows a dialog over the empty frame.
            api.get("/api/session", (json, error) -> {
                if (error != null) message(error); else { session = json; load(); }
            });
        } else load();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs an update check each time the screen returns to the foreground.
        AppUpdateManager.check(this, false);
    }

    private int dp(int v) { return NativeUi.dp(this, v); }
    private LinearLayout column() {
        LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL); return out;
    }

    /**
     * Builds the fixed chrome: a 56dp navy bar whose back arrow closes the activity, above a
     * ScrollView holding body, the container every other view clears and refills.
     */
    private void frame() {
        root = column(); root.setBackgroundColor(NativeUi.PALE); setContentView(root);
        NativeUi.fitSystemBars(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), 0, dp(18), 0); bar.setBackgroundColor(NativeUi.NAVY);
        TextView back = NativeUi.text(this, "‹", 34, false, Color.WHITE); back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back to workspace"); back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), -1));
        bar.addView(NativeUi.text(this, "Certificates", 21, true, Color.WHITE));
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = column(); body.setPadding(dp(18), dp(22), dp(18), dp(30));
        // Zero height with weight 1 makes the scroll area take all space left below the bar.
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Every view starts here; clearing body is what makes each screen replace the previous one
     * instead of appending to it. Height -2 is WRAP_CONTENT in spaced.
     */
    private void heading(String title, String subtitle) {
        body.removeAllViews();
        body.addView(NativeUi.text(this, title, 25, true, NativeUi.NAVY), NativeUi.spaced(this, -2, 6));
        if (subtitle != null && !subtitle.isEmpty())
            body.addView(NativeUi.text(this, subtitle, 14, false, NativeUi.MUTED), NativeUi.spaced(this, -2, 18));
    }

    private void button(String label, boolean primary, Runnable action) {
        body.addView(NativeUi.button(this, label, primary, action), NativeUi.spaced(this, 48, 12));
    }

    /**
     * The card is tappable only when an action is given, and an empty detail adds no second line.
     */
    private void card(String title, String detail, Runnable action) {
        LinearLayout c = NativeUi.card(this);
        c.addView(NativeUi.text(this, title, 16, true, NativeUi.INK));
        if (detail != null && !detail.isEmpty())
            c.addView(NativeUi.text(this, detail, 13, false, NativeUi.MUTED));
        if (action != null) c.setOnClickListener(v -> action.run());
        body.addView(c, NativeUi.spaced(this, -2, 10));
    }

    private void message(String text) {
        new AlertDialog.Builder(this).setTitle("Certificates").setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    private boolean applicant() { return !applicantOrg.isEmpty(); }
    /**
     * With no session it yields an empty string, which matches no staff role, so showList draws no
     * tabs.
     */
    private String role() {
        if (applicant()) return "applicant"; return session == null ? "" : session.optString("role");
    }
    /**
     * For example, organisation "org1" gives "/certificate-portal/org1/api/my", while staff in
     * queue scope get "/api/certificate-list?scope=queue".
     */
    private String listPath() {
        return applicant() ? "/certificate-portal/" + applicantOrg + "/api/my"
                : "/api/certificate-list?scope=" + scope;
    }
    /**
     * For example, "apply" with organisation "org1" becomes "/certificate-portal/org1/api/apply",
     * and staff "submit" becomes "/api/certificate-submit".
     */
    private String actionPath(String action) {
        return applicant() ? "/certificate-portal/" + applicantOrg + "/api/" + action
                : "/api/certificate-" + action;
    }

    private void load() {
        int serial = ++requestSerial;
        heading("Certificates", "Loading applications…");
        api.get(listPath(), (json, error) -> {
            // Drops replies superseded by a newer load, or arriving after the activity has begun
            // finishing.
            if (serial != requestSerial || isFinishing()) return;
            // The retry card's tap calls load again, which takes a fresh serial.
            if (error != null) { heading("Certificates", "Could not load applications."); card("Try again", error, this::load); return; }
            // Falls back to an empty array so later length checks in apply and prepare still work
            // when the reply has no templates.
            templates = json.optJSONArray("templates"); if (templates == null) templates = new JSONArray();
            showList(json.optJSONArray("applications"));
        });
    }

    private void showList(JSONArray rows) {
        heading("Certificates", applicant() ? "Apply, check progress and download issued certificates" : "Requests and approval work for your role");
        button("+ Request certificate", true, this::apply);
        // Tabs appear only for staff with admin, reviewer or approver roles; others see their list
        // without a scope switch.
        if (!applicant() && (role().equals("admin") || role().equals("reviewer") || role().equals("approver"))) {
            LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
            for (String item : new String[]{"Mine", "Queue"}) {
                String mode = item.toLowerCase();
                // Lowercasing the label yields the scope value, so the tab matching the current
                // scope is drawn blue.
                TextView tab = NativeUi.text(this, item, 14, true, mode.equals(scope) ? NativeUi.BLUE : NativeUi.MUTED);
                tab.setGravity(Gravity.CENTER); tab.setBackground(NativeUi.background(this, Color.WHITE, NativeUi.LINE, 12));
                // Switching tabs changes the scope and reloads; listPath reads scope at request
                // time.
                tab.setOnClickListener(v -> { scope = mode; load(); });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1); p.setMargins(dp(3), 0, dp(3), dp(15));
                tabs.addView(tab, p);
            }
            body.addView(tabs);
        }
        // A null or empty applications array shows a hint card instead of rows.
        if (rows == null || rows.length() == 0) {
            card("No requests here yet", applicant() ? "Start a request to track its progress here." : "Choose Queue to see requests needing action.", null);
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            // Non-object entries are skipped rather than drawn.
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            // The title falls back to template_name when certificate_type is absent, and
            // underscores in the status become spaces, so "in_review" reads "in review"; each card
            // captures its own row for detail.
            card(row.optString("certificate_type", row.optString("template_name")),
                    row.optString("subject_name") + " · " + row.optString("status").replace('_', ' ') + "\n" + row.optString("request_code"),
                    () -> detail(row));
        }
    }

    private EditText field(LinearLayout parent, String label, String value, int max) {
        parent.addView(NativeUi.text(this, label, 13, true, NativeUi.INK));
        EditText input = new EditText(this); input.setSingleLine(max <= 200); input.setText(value);
        input.setHint(label); input.setTextSize(15); input.setBackground(NativeUi.background(this, Color.WHITE, NativeUi.LINE, 10));
        input.setPadding(dp(12), dp(9), dp(12), dp(9)); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        parent.addView(input, NativeUi.spaced(this, max <= 200 ? 48 : 90, 12)); return input;
    }

    /**
     * Applicants type a free-text certificate type; staff pick from template names, and with no
     * templates a notice card ends the form.
     */
    private void apply() {
        heading("Request certificate", "Complete the details, then submit the request.");
        button("‹ All certificates", false, this::load); Spinner spinner = new Spinner(this);
        ArrayList<String> names = new ArrayList<>();
        if (applicant()) applicationFields(field(body, "Certificate type", "", 150), null);
        else {
            // Names are added in template order, so the spinner position indexes templates
            // directly at submit time.
            for (int i = 0; i < templates.length(); i++) names.add(templates.optJSONObject(i).optString("name"));
            if (names.isEmpty()) { card("No certificate templates", "Ask an issuer to set up an active certificate type.", null); return; }
            body.addView(NativeUi.text(this, "Certificate type", 13, true, NativeUi.INK));
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            body.addView(spinner, NativeUi.spaced(this, 50, 12));
            applicationFields(null, spinner);
        }
    }

    /**
     * Applicant mode passes only typeField and staff mode only spinner; the submit handler reads
     * whichever one matches applicant().
     */
    private void applicationFields(EditText typeField, Spinner spinner) {
        EditText category = field(body, "Category", "General", 100);
        EditText subject = field(body, "Recipient or subject name", "", 200);
        EditText purpose = field(body, "Purpose", "", 500);
        EditText reference = field(body, "Reference (optional)", "", 120);
        EditText statement = field(body, "Additional statement (optional)", "", 1200);
        button("Submit request", true, () -> {
            String s = subject.getText().toString().trim(), p = purpose.getText().toString().trim();
            // All values are trimmed, so whitespace-only input counts as empty; category, subject
            // and purpose are required, and reference and statement may be blank.
            if (s.isEmpty() || p.isEmpty() || category.getText().toString().trim().isEmpty()) { message("Complete category, subject and purpose."); return; }
            JSONObject payload = new JSONObject();
            try {
                payload.put("category", category.getText().toString().trim()); payload.put("subject_name", s);
                payload.put("purpose", p); payload.put("reference", reference.getText().toString().trim());
                payload.put("statement", statement.getText().toString().trim());
                if (applicant()) {
                    String type = typeField.getText().toString().trim(); if (type.isEmpty()) { message("Enter the certificate type."); return; }
                    payload.put("certificate_type", type);
                } else payload.put("template_id", templates.optJSONObject(spinner.getSelectedItemPosition()).optString("id"));
            } catch (Exception ignored) {}
            // Applicants post to their portal "apply" endpoint and staff to certificate-submit;
            // success shows a notice and reloads the list.
            api.postPath(actionPath(applicant() ? "apply" : "submit"), payload, (json, error) -> {
                if (error != null) { message(error); return; }
                message("Request submitted. Its status will appear in Certificates."); load();
            });
        });
    }

    /**
     * Draws read-only cards and, for issued requests, a download button, then adds staff actions
     * gated on role, status and the user's relation to the request.
     */
    private void detail(JSONObject row) {
        String id = row.optString("id"), status = row.optString("status");
        heading(row.optString("certificate_type", row.optString("template_name")), row.optString("request_code"));
        button("‹ All certificates", false, this::load);
        card("Status: " + status.replace('_', ' '), row.optString("decision_note"), null);
        card("Recipient", row.optString("subject_name"), null);
        card("Purpose", row.optString("purpose"), null);
        if (!row.optString("reference").isEmpty()) card("Reference", row.optString("reference"), null);
        if ("issued".equals(status)) button("Download certificate PDF", true, () -> download(id));
        // Applicants stop here with at most the download button.
        if (applicant()) return;
        // Missing ids default to -1 for the user and -2 on the row, so they never match: with no
        // issuer_id, -2 == -1 is false and the submit-review button stays hidden.
        int user = session.optInt("user_id", -1);
        // Admins may prepare or re-prepare a draft while the request is submitted, in draft or
        // returned.
        if ("admin".equals(role()) && ("submitted".equals(status) || "draft".equals(status) || "returned".equals(status))) button("Prepare certificate draft", true, () -> prepare(row));
        // Only the admin who is the issuer, with a draft already present, may send it for review.
        if ("admin".equals(role()) && "draft".equals(status) && row.optInt("issuer_id", -2) == user && row.optBoolean("has_draft")) button("Submit draft for review", true, () -> confirmAction("submit-review", id, "Submit draft for review?", null, ""));
        // Review is offered only to someone who is neither the issuer nor the applicant.
        if (("reviewer".equals(role()) || "admin".equals(role())) && "in_review".equals(status) && row.optInt("issuer_id", -2) != user && row.optInt("applicant_id", -2) != user) {
            button("Accept review", true, () -> confirmAction("review", id, "Accept review?", "accept", ""));
            button("Return for changes", false, () -> decisionNote("review", id, "return"));
        }
        // Approval additionally excludes the reviewer, so the issuer, applicant, reviewer and
        // approver are different users.
        if (("approver".equals(role()) || "admin".equals(role())) && "reviewed".equals(status) && row.optInt("issuer_id", -2) != user && row.optInt("applicant_id", -2) != user && row.optInt("reviewer_id", -2) != user) {
            button("Approve certificate", true, () -> confirmAction("approve", id, "Approve certificate?", "approve", ""));
            button("Return for changes", false, () -> decisionNote("approve", id, "return"));
        }
        // Issuing needs an approved request and an admin.
        if ("admin".equals(role()) && "approved".equals(status)) button("Issue certificate", true, () -> confirmAction("issue", id, "Issue this certificate?", null, ""));
    }

    /**
     * The dialog's "which" is the tapped position in names, built in template order, so it indexes
     * templates directly; the reply's application is redrawn through detail.
     */
    private void prepare(JSONObject row) {
        if (templates.length() == 0) { message("An active template is required."); return; }
        String[] names = new String[templates.length()];
        for (int i = 0; i < names.length; i++) names[i] = templates.optJSONObject(i).optString("name");
        new AlertDialog.Builder(this).setTitle("Choose certificate template").setItems(names, (dialog, which) -> {
            JSONObject payload = new JSONObject();
            try { payload.put("id", row.optString("id")); payload.put("template_id", templates.optJSONObject(which).optString("id")); } catch (Exception ignored) {}
            api.post("certificate-prepare", payload, (json, error) -> {
                if (error != null) { message(error); return; }
                detail(json.optJSONObject("application"));
            });
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Asks for a reason; one shorter than five characters after trimming (for example "ok") shows
     * a message, and because the dialog has already closed, the reason must be entered again.
     */
    private void decisionNote(String action, String id, String decision) {
        EditText input = new EditText(this); input.setHint("Reason for return");
        new AlertDialog.Builder(this).setTitle("Return certificate").setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("Return", (dialog, which) -> {
                    if (input.getText().toString().trim().length() < 5) { message("Write a reason of at least five characters."); return; }
                    // A valid reason still passes through a second confirmation dialog before
                    // anything is sent.
                    confirmAction(action, id, "Return this request?", decision, input.getText().toString().trim());
                }).show();
    }

    /**
     * Sends id, note and, when given, a decision to "certificate-" + action, so "review" posts to
     * certificate-review; plain confirmations pass an empty note and redraw from the returned
     * application.
     */
    private void confirmAction(String action, String id, String title, String decision, String note) {
        new AlertDialog.Builder(this).setTitle(title).setNegativeButton("Cancel", null)
                .setPositiveButton("Confirm", (dialog, which) -> {
                    JSONObject payload = new JSONObject();
                    try { payload.put("id", id); if (decision != null) payload.put("decision", decision); payload.put("note", note); } catch (Exception ignored) {}
                    api.post("certificate-" + action, payload, (json, error) -> {
                        if (error != null) { message(error); return; }
                        detail(json.optJSONObject("application"));
                    });
                }).show();
    }

    private void download(String id) {
        try {
            // The id is URL-encoded into the query; an encoding failure lands in the outer catch
            // as an invalid reference.
            String url = (applicant() ? actionPath("download") : "/api/certificate-download") + "?id=" + URLEncoder.encode(id, "UTF-8");
            api.downloadPdf(url, (file, error) -> {
                if (error != null || file == null) { message(error == null ? "Download failed." : error); return; }
                Intent open = new Intent(Intent.ACTION_VIEW);
                // The file is shared through the package's ".nativefiles" FileProvider authority,
                // and the read-grant flag lets the chosen viewer open it.
                open.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".nativefiles", file), "application/pdf");
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { startActivity(Intent.createChooser(open, "Open certificate PDF")); }
                catch (Exception ignored) { message("Install a PDF reader to open this certificate."); }
            });
        } catch (Exception e) { message("Invalid certificate reference."); }
    }
}
