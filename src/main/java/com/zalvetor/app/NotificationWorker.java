/*
 * Polls the server in the background for new unread notifications and raises a single system alert
 * that summarizes them. enable and disable flip a stored flag and start or cancel one named
 * periodic job. The worker keeps, per signed-in user, the highest notification id already seen, so
 * older items never alert. Each doWork run counts unread items above that id, moves the id forward
 * and alerts when permission allows.
 */
package com.zalvetor.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationWorker extends Worker {
    private static final String CHANNEL = "edossier_alerts_v2";
    private static final String PREFS = "edossier_device_alerts";
    private static final String WORK = "edossier_notification_check";

    public NotificationWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    /**
     * Returns without scheduling when there is no positive user id or alerts are off. When the
     * stored user differs, the baseline becomes the largest id in home's notifications, so items
     * already present never alert.
     */
    static void schedule(Context context, JSONObject session, JSONObject home) {
        int userId = session.optInt("user_id", 0);
        if (userId <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!preferences.getBoolean("enabled", false)) return;
        if (preferences.getInt("user", 0) != userId) {
            preferences.edit().putInt("user", userId).putInt("seen", largest(home.optJSONArray("notifications"))).apply();
        }
        // Runs only with a network connection, every 15 minutes, the shortest period WorkManager
        // allows. KEEP leaves an already queued job untouched, so repeated calls do not restart
        // its timer.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * The flag must be written before schedule, which returns early unless it reads true.
     */
    static void enable(Context context, JSONObject session, JSONObject home) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
        schedule(context, session, home);
    }

    static void disable(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        stop(context);
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    static void stop(Context context) { WorkManager.getInstance(context).cancelUniqueWork(WORK); }

    static boolean permitted(Context context) {
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the highest id in the array. Entries that are not objects or lack an id count as 0,
     * and a null or empty array gives 0; for ids 4, 9 and 7 the result is 9.
     */
    private static int largest(JSONArray notifications) {
        int value = 0;
        if (notifications == null) return value;
        for (int index = 0; index < notifications.length(); index += 1) {
            JSONObject notification = notifications.optJSONObject(index);
            if (notification != null) value = Math.max(value, notification.optInt("id", 0));
        }
        return value;
    }

    @Override public Result doWork() {
        Context context = getApplicationContext();
        try {
            ApiClient client = new ApiClient(context);
            JSONObject session = client.getBlocking("/api/session");
            if (!session.optBoolean("authenticated")) return Result.success();
            int userId = session.optInt("user_id", 0);
            JSONObject home = client.getBlocking("/api/state");
            JSONArray notifications = home.optJSONArray("notifications");
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int newest = largest(notifications);
            int seen = preferences.getInt("seen", 0);
            // A different account only resets the baseline on this run and gets no alert from it.
            if (preferences.getInt("user", 0) != userId) {
                preferences.edit().putInt("user", userId).putInt("seen", newest).apply();
                return Result.success();
            }
            int newUnread = 0;
            if (notifications != null) {
                for (int index = 0; index < notifications.length(); index += 1) {
                    JSONObject notification = notifications.optJSONObject(index);
                    // isNull is true for a missing or null read_at. With seen 5 and ids 6 unread,
                    // 7 read and 4 unread, only id 6 counts.
                    if (notification != null && notification.optInt("id", 0) > seen && notification.isNull("read_at")) {
                        newUnread += 1;
                    }
                }
            }
            // The baseline only moves forward. Without permission it still advances, so those
            // items will not alert later.
            if (newest > seen) preferences.edit().putInt("seen", newest).apply();
            if (newUnread > 0 && permitted(context)) alert(context, newUnread);
            return Result.success();
        } catch (Exception error) {
            return Result.retry();
        }
    }

    private void alert(Context context, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "eDossier alerts", NotificationManager.IMPORTANCE_HIGH));
        }
        // NEW_TASK is needed to start an activity from this non-activity context; CLEAR_TOP reuses
        // an open MainActivity instead of stacking another.
        Intent intent = new Intent(context, MainActivity.class).putExtra("open_notifications", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and refreshes its extras;
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String text = count == 1
            ? "One new update is waiting in your workspace."
            : count + " new updates are waiting in your workspace.";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("eDossier")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The fixed id 1001 replaces any earlier alert instead of adding another. A
        // SecurityException, such as from a permission revoked after the check, silently drops the
        // alert.
        try { manager.notify(1001, builder.build()); } catch (SecurityException ignored) {}
    }
}
