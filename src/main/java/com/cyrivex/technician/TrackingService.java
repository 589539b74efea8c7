/*
 * Runs a foreground location service that queues accepted device fixes and uploads them on a
 * schedule to a server path given at start. onStartCommand checks the inputs, shows the ongoing
 * notification, sets the shared state, registers for GPS (and network when enabled) updates, and
 * only then schedules flush. onLocationChanged runs on the main looper and fills a bounded queue.
 * flush runs every 10 seconds on the single worker thread; it checks preconditions, renews sign-in
 * or the session when due, and posts the queued points. finish and onDestroy tear everything down,
 * while static volatile fields expose status, freshness and sign-in state to other classes.
 */
package com.cyrivex.technician;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
    /**
     * running is true from a successful start until teardown; closing is set by finish and cleared
     * only in onDestroy, so a start arriving while the stop request is still in flight is refused.
     */
    static volatile boolean running, closing;
    /**
     * activePath is cleared on teardown, while lastPath keeps the most recently started path.
     */
    static volatile String activePath = "", lastPath = "";
    static volatile String status = "رهگیری غیرفعال";
    /**
     * Elapsed-realtime milliseconds of the last upload the server answered; -1 means none since
     * this start.
     */
    static volatile long lastReceiptElapsed = -1L;
    static volatile boolean signInRequired;
    static volatile boolean loginCanRenew;
    static volatile long loginDeadline;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending point payloads, capped at 8; every access synchronizes on it because fixes arrive on
     * the main thread while flush reads it on the worker.
     */
    private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    private LocationManager lm;
    private String path;
    private volatile int sid;
    /**
     * deadline and started are elapsed-realtime milliseconds; sid, deadline and started are
     * replaced by a session renewal on the worker and read from other threads.
     */
    private volatile long deadline, started;
    private long authDeadline;
    private boolean authCanRenew;
    private Api.Auth auth;
    /**
     * Counts failed flushes in a row; reset after an upload succeeds.
     */
    private int failures;
    /**
     * Wall-clock time of the last fix put in the queue, passed to LocationSample.accepts to judge
     * the next fix.
     */
    private long last;
    /**
     * Set once by finish or onDestroy; callbacks and flush check it so no work or status change
     * happens after teardown begins.
     */
    private volatile boolean stopped = false;
    /**
     * Elapsed-realtime estimate of when the newest server-answered fix was taken; -1 after start,
     * renewal, failure or teardown.
     */
    private static volatile long acknowledgedFix = -1L;

    /**
     * Whole seconds since the last receipt, clamped at zero; below 60 gives the "moments ago"
     * text, otherwise whole minutes, e.g. 150 s gives 2 minutes.
     */
    static String receiptAge() {
        long receipt = lastReceiptElapsed;
        if (receipt < 0) return "هنوز دریافت نشده";
        long seconds = Math.max(0L, (SystemClock.elapsedRealtime() - receipt) / 1000L);
        return seconds < 60L ? "چند لحظه پیش" : seconds / 60L + " دقیقه پیش";
    }

    /**
     * Ignores responses without the field or with a value outside 0..43200 seconds, and leaves the
     * renew flag unchanged in that case.
     */
    private void updateAuth(JSONObject response, long requestStarted) {
        if (!response.has("auth_remaining_seconds")) return;
        long remaining = response.optLong("auth_remaining_seconds", -1L);
        if (remaining < 0 || remaining > 43200L) return;
        // Counted from when the request began, so network delay can only shorten the deadline: a
        // request started at 1,000,000 ms with 600 s left gives 1,600,000.
        authDeadline = requestStarted + remaining * 1000L;
        authCanRenew = response.optBoolean("auth_can_renew", false);
        loginDeadline = authDeadline;
        loginCanRenew = authCanRenew;
    }

    /**
     * Called from the worker, so teardown is posted to the main looper.
     */
    private void authFailure() {
        signInRequired = true;
        main.post(() -> finish("اعتبار ورود پایان یافت؛ دوباره وارد شوید"));
    }

    /**
     * A fix is live only while running and LocationSample.fresh accepts the acknowledged fix time
     * against now.
     */
    static boolean liveFix() {
        return running && LocationSample.fresh(acknowledgedFix, SystemClock.elapsedRealtime());
    }

    static String liveStatus() {
        // Replaces a stored success message with a stale notice once the acknowledged fix stops
        // being live.
        if (status.contains("ارسال موفق") && !liveFix())
            return "آخرین موقعیت قدیمی شده؛ در انتظار موقعیت تازه";
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent or the notification's stop action tears down, including the server stop
        // call.
        if (intent == null || "stop".equals(intent.getAction())) {
            finish("رهگیری روی گوشی متوقف شد");
            return START_NOT_STICKY;
        }
        // Only one session at a time; repeated starts are ignored rather than restarting.
        if (running || closing) return START_NOT_STICKY;
        // Kept so flush can detect by reference that Api.auth was replaced or cleared.
        auth = Api.auth;
        path = intent.getStringExtra("path");
        sid = intent.getIntExtra("sid", 0);
        deadline = intent.getLongExtra("deadline", 0);
        started = intent.getLongExtra("started", 0);
        authDeadline = intent.getLongExtra("authDeadline", 0);
        authCanRenew = intent.getBooleanExtra("authCanRenew", false);
        // Resets the shared sign-in mirrors and receipt time so readers do not see the previous
        // session's values.
        loginDeadline = authDeadline;
        loginCanRenew = authCanRenew;
        signInRequired = false;
        lastReceiptElapsed = -1L;
        // Bad input stops without finish, so no stop request is sent and the status text is left
        // as it was.
        if (!LocationSample.path(path) || sid <= 0 || auth == null) { stopSelf(); return START_NOT_STICKY; }
        if (!LocationSample.active(deadline, SystemClock.elapsedRealtime())) {
            finish("مهلت رهگیری پایان یافت");
            return START_NOT_STICKY;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("gps", "رهگیری مأموریت", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stopPI = PendingIntent.getService(this, 1, new Intent(this, TrackingService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openPI = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "gps")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("هوشیار سرویس | ثبت موقعیت فعال")
                .setContentText("موقعیت در مأموریت فعال ارسال می‌شود؛ توقف از اعلان ممکن است")
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "توقف رهگیری", stopPI).build())
                .setContentIntent(openPI).build();
        // Disabled notifications, a blocked channel, disabled GPS or any other exception here,
        // such as a missing channel or a failed foreground start, all end in finish with one
        // message.
        try {
            if (!nm.areNotificationsEnabled()
                    || nm.getNotificationChannel("gps").getImportance() == NotificationManager.IMPORTANCE_NONE)
                throw new SecurityException();
            // From API 29 on, the foreground start declares the location service type.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(41, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(41, n);
            lm = getSystemService(LocationManager.class);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) throw new IllegalStateException();
            // State is set before updates are requested, so the first callbacks pass the running
            // check.
            acknowledgedFix = -1L;
            running = true;
            activePath = path;
            lastPath = path;
            status = "در انتظار اولین موقعیت تأییدشده";
            // Asks for updates at most every 5 seconds with no minimum distance; the network
            // provider is optional and its registration failure is ignored.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
                } catch (Exception ignored) { }
            }
            // Fixed delay starts the next flush 10 seconds after the previous one ends, so slow
            // requests never overlap.
            worker.scheduleWithFixedDelay(this::flush, 0, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            finish("GPS، اعلان یا مجوز موقعیت در دسترس نیست");
        }
        return START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location l) {
        // Reading the time first makes the deadline check use the callback's arrival time.
        long observed = SystemClock.elapsedRealtime();
        if (stopped || !running) return;
        if (!LocationSample.active(deadline, observed)) { finish("مهلت رهگیری پایان یافت"); return; }
        // Fixes taken before the session start, or before the last renewal, are dropped.
        if (l.getElapsedRealtimeNanos() / 1_000_000L < started) return;
        // Fixes without accuracy, rejected by LocationSample.accepts, or failing the coordinate
        // check are dropped before last advances.
        if (!l.hasAccuracy() || !LocationSample.accepts(l.getTime(), last, System.currentTimeMillis(), l.getAccuracy())
                || !LocationSample.coordinates(l.getLatitude(), l.getLongitude())) return;
        last = l.getTime();
        try {
            // Each point carries a new random key and an ISO-8601 UTC time taken from the fix.
            JSONObject p = Api.obj("key", UUID.randomUUID().toString(), "lat", l.getLatitude(), "lon",
                    l.getLongitude(), "accuracy", l.getAccuracy(),
                    "at", Instant.ofEpochMilli(l.getTime()).toString());
            // When 8 points are waiting, the oldest is evicted, so a ninth fix pushes out the
            // first.
            synchronized (queue) { if (queue.size() >= 8) queue.removeFirst(); queue.add(p); }
        } catch (JSONException ignored) { }
    }
    /**
     * Only losing GPS ends tracking; loss of the network provider is ignored.
     */
    @Override public void onProviderDisabled(String provider) { if (LocationManager.GPS_PROVIDER.equals(provider)) finish("GPS خاموش شد"); }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Each run checks permission, GPS, notifications, deadline and sign-in, then the mission,
     * sign-in renewal and session renewal, and only then uploads.
     */
    private void flush() {
        if (stopped) return;
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            main.post(() -> finish("مجوز مکان یا GPS در دسترس نیست")); return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel("gps");
        if (!notificationManager.areNotificationsEnabled() || channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            main.post(() -> finish("مجوز اعلان رهگیری قطع شد"));
            return;
        }
        if (!LocationSample.active(deadline, SystemClock.elapsedRealtime()) || Api.auth != auth) {
            main.post(() -> finish("مهلت یا نشست رهگیری پایان یافت")); return;
        }
        // Tracking paths confirm each run that some job from the overview still matches the path;
        // otherwise tracking ends.
        if (path.startsWith("/tracking/")) {
            try {
                JSONArray jobs = ((JSONObject) Api.callWith(auth, "/tech/overview", null)).getJSONArray("jobs");
                boolean valid = false;
                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject job = jobs.getJSONObject(i);
                    if (JourneyPolicy.travelMatches(path, job.getInt("visit_id"), job.getString("visit_status"))) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    main.post(() -> finish("مسیر مأموریت پایان یافت"));
                    return;
                }
            } catch (Api.HttpError e) {
                // 401 requires a new sign-in, statuses picked by stopOnStatus end tracking, and
                // anything else counts as a transient failure; either way this run stops.
                if (e.status == 401) authFailure();
                else if (LocationSample.stopOnStatus(e.status))
                    main.post(() -> finish("نشست یا مأموریت معتبر نیست"));
                else failed();
                return;
            } catch (Exception e) { failed(); return; }
        }
        // Checked again because the network call may have taken long enough for teardown to start.
        if (stopped) return;
        // When sign-in renewal is due, 409 or 422 only set a warning status and the upload still
        // proceeds in this run.
        if (LocationSample.authRenewalDue(path, authDeadline, SystemClock.elapsedRealtime(), liveFix(), authCanRenew)) {
            long authRequestStarted = SystemClock.elapsedRealtime();
            try {
                JSONObject renewal = (JSONObject) Api.callWith(auth, path + "/auth-renew",
                        Api.obj("consent", true, "session_id", sid));
                updateAuth(renewal, authRequestStarted);
            } catch (Api.HttpError e) {
                if (e.status == 401) { authFailure(); return; }
                else if (e.status == 403 || e.status == 404) {
                    main.post(() -> finish("اعتبار نشست تأیید نشد"));
                    return;
                }
                else if (e.status == 409 || e.status == 422)
                    status = "تمدید ورود تأیید نشد؛ وضعیت مأموریت را بررسی کنید";
                else failed();
            } catch (Exception e) { failed(); }
        }
        if (stopped) return;
        // A renewed session must have a positive id different from the old one and a still-active
        // deadline, or it is handled like a connection failure.
        if (LocationSample.renewalDue(path, deadline, SystemClock.elapsedRealtime(), liveFix())) {
            long renewalStarted = SystemClock.elapsedRealtime();
            try {
                JSONObject renewal = (JSONObject) Api.callWith(auth, path + "/renew",
                        Api.obj("consent", true, "session_id", sid));
                int renewedId = renewal.getInt("session_id");
                long renewedDeadline = LocationSample.deadline(renewalStarted, renewal.getLong("remaining_seconds"));
                if (renewedId <= 0 || renewedId == sid
                        || !LocationSample.active(renewedDeadline, SystemClock.elapsedRealtime()))
                    throw new IllegalStateException();
                // After renewal, started moves to the request start so older fixes are refused,
                // and queued points from the old session are discarded.
                sid = renewedId;
                deadline = renewedDeadline;
                started = renewalStarted;
                acknowledgedFix = -1L;
                updateAuth(renewal, renewalStarted);
                synchronized (queue) {
                    queue.clear();
                }
                if (!stopped) status = "نشست تمدید شد؛ در انتظار موقعیت تازه";
                return;
            } catch (Api.HttpError e) {
                if (e.status == 401) authFailure();
                else if (LocationSample.stopOnStatus(e.status))
                    main.post(() -> finish("تمدید نشست تأیید نشد؛ رهگیری را دوباره فعال کنید"));
                else status = "تمدید نشست در انتظار ارتباط";
            } catch (Exception e) { status = "تمدید نشست در انتظار ارتباط"; }
            // Every path through renewal ends the run, so no points are sent while a renewal is
            // due.
            return;
        }
        if (!LocationSample.active(deadline, SystemClock.elapsedRealtime())) {
            main.post(() -> finish("مهلت رهگیری پایان یافت")); return;
        }
        JSONArray a = new JSONArray(); ArrayList<JSONObject> sent = new ArrayList<>();
        synchronized (queue) {
            // Drops points whose fix time is more than 60 s behind the wall clock, e.g. at
            // 10:00:30 a 09:59:20 point is removed.
            queue.removeIf(point -> Instant.parse(point.optString("at")).toEpochMilli() < System.currentTimeMillis() - 60_000);
            // sent records exactly what was posted, so fixes added during the request stay queued.
            for (JSONObject p : queue) { a.put(p); sent.add(p); }
        }
        if (a.length() == 0) {
            if (!LocationSample.fresh(acknowledgedFix, SystemClock.elapsedRealtime()))
                status = "در انتظار موقعیت تازه؛ موقعیت زنده نیست";
            return;
        }
        try {
            if (stopped || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            long requestStarted = SystemClock.elapsedRealtime();
            JSONObject response = (JSONObject) Api.callWith(auth, path + "/points", Api.obj(
                    "session_id", sid, "points", a));
            if (stopped) return;
            updateAuth(response, requestStarted);
            int accepted = response.getInt("accepted");
            // An accepted count outside 0..sent.size is treated as a failure; otherwise every sent
            // point is removed whatever the count.
            if (accepted < 0 || accepted > sent.size()) throw new IllegalStateException();
            long reported = 0;
            for (JSONObject p : sent) reported = Math.max(reported, Instant.parse(p.getString("at")).toEpochMilli());
            long observed = SystemClock.elapsedRealtime();
            // Example: at 500,000 ms elapsed with the newest fix 3,000 ms old, the ack becomes
            // 497,000; an age longer than the uptime gives -1.
            long wallAge = Math.max(0, System.currentTimeMillis() - reported);
            // Map the newest sent fix from wall-clock time onto the elapsed-realtime clock.
            acknowledgedFix = wallAge > observed ? -1L : observed - wallAge;
            lastReceiptElapsed = observed;
            synchronized (queue) {
                queue.removeAll(sent);
            }
            failures = 0;
            // Success is reported only when the acknowledged fix is still fresh.
            if (!stopped) status = LocationSample.fresh(acknowledgedFix, observed)
                    ? "رهگیری فعال؛ ارسال موفق" : "موقعیت قدیمی؛ موقعیت زنده نیست";
        } catch (Api.HttpError e) {
            if (e.status == 401) authFailure();
            else if (LocationSample.stopOnStatus(e.status))
                main.post(() -> finish("نشست یا مأموریت دیگر معتبر نیست"));
            else failed();
        } catch (Exception e) {
            failed();
        }
    }
    /**
     * Clears the acknowledged fix so liveFix stays false until an upload succeeds.
     */
    private void failed() {
        if (stopped) return;
        acknowledgedFix = -1L;
        status = "ارتباط قطع؛ تلاش مجدد برای ارسال";
        failures++;
    }

    /**
     * Repeat calls return at once; local state is cleared first, then the stop request runs on the
     * worker after any flush in progress, and stopping the service is posted back to the main
     * looper.
     */
    private void finish(String reason) {
        if (stopped) return;
        stopped = true;
        closing = true;
        running = false;
        activePath = "";
        acknowledgedFix = -1L;
        if (lm != null) try { lm.removeUpdates(this); } catch (Exception ignored) { }
        synchronized (queue) { queue.clear(); }
        status = reason + "؛ در حال بستن نشست";
        try {
            worker.execute(() -> {
                boolean ok = false;
                try {
                    if (path != null && sid > 0 && auth != null) {
                        JSONObject r = (JSONObject) Api.callWith(auth, path + "/stop",
                                path.startsWith("/tracking/")
                                        ? Api.obj("session_id", sid, "follow_renewal", true)
                                        : Api.obj("session_id", sid));
                        ok = r.optBoolean("ok");
                    }
                } catch (Exception ignored) { }
                boolean closed = ok;
                main.post(() -> {
                    status = reason + (closed ? "؛ پایان نشست تأیید شد" : "؛ تأیید سرور دریافت نشد");
                    stopForeground(true);
                    stopSelf();
                });
            });
        } catch (RejectedExecutionException e) {
            status = reason + "؛ تأیید سرور دریافت نشد";
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Reached also without finish; the status then warns that the server session was not closed,
     * and shutdownNow cancels further flush runs.
     */
    @Override public void onDestroy() {
        if (lm != null) try { lm.removeUpdates(this); } catch (Exception ignored) { }
        if (!stopped) status = "سرویس متوقف شد؛ وضعیت سرور نیاز به بررسی دارد";
        stopped = true;
        running = false;
        closing = false;
        activePath = "";
        acknowledgedFix = -1L;
        synchronized (queue) { queue.clear(); }
        worker.shutdownNow();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }
}
