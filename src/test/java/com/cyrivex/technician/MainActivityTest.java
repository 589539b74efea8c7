/*
 * Drives MainActivity end to end under Robolectric against a fresh PortalStandIn for each test, on
 * the port taken from Api.BASE, so every test starts from the portal's seed data: technician user
 * 1 with visits 101 to 103, project tasks 7 and 8, and his parts and wallet. Widgets are found
 * only by their visible text or hint in a depth-first walk of the view tree and are then clicked.
 * Each result is polled with until, which drains the main looper so that replies from requests
 * reach the screen. Tracking tests run TrackingService themselves from the intent the activity
 * sent, and they read the outcome back from the portal through points and ended.
 */
package com.cyrivex.technician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PortalStandIn portal;
    private ServiceController<TrackingService> service;

    @Before
    public void start() throws Exception {
        // The greedy pattern strips everything through the last colon, so Api.BASE must end in its
        // port: a base ending in ":8443" yields 8443. The portal then listens where the app sends
        // its requests.
        portal = PortalStandIn.start(Integer.parseInt(Api.BASE.replaceAll(".*:", "")));
        // Both fields are static, so they are cleared here to keep one test's session or flag out
        // of the next.
        Api.auth = null;
        TrackingService.signInRequired = false;
    }

    @After
    public void stop() {
        // Only tracking tests create a service, so it may be null here.
        if (service != null) service.destroy();
        portal.stop();
    }

    @Test
    public void signInNeedsBothFieldsAndATechnician() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        click(root(a), "ورود");
        assertTrue(text(root(a)).contains("نام کاربری و رمز عبور را وارد کنید"));
        type(root(a), "نام کاربری", "office");
        type(root(a), "رمز عبور", "office-pass-3");
        click(root(a), "ورود");
        // The portal signs the manager account in without looking at its role, so this refusal
        // comes from the app checking the role it got back.
        until(() -> text(root(a)).contains("فقط حساب تکنسین"));
        type(root(a), "نام کاربری", "ali");
        type(root(a), "رمز عبور", "wrong-pass");
        click(root(a), "ورود");
        until(() -> text(root(a)).contains("نام کاربری یا رمز عبور اشتباه است"));
        // A 401 from the portal must leave no session behind.
        assertNull(Api.auth);
        type(root(a), "رمز عبور", "ali-pass-1");
        click(root(a), "ورود");
        until(() -> text(root(a)).contains("خوش آمدید، علی رضایی"));
        assertEquals(1, Api.auth.userId);
    }

    @Test
    public void storedSessionIsCheckedAndA401ReturnsToSignIn() throws Exception {
        // Signing in before the activity exists gives it a stored session, which must be confirmed
        // with the portal before the three seeded visits show.
        Api.login("ali", "ali-pass-1");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        until(() -> text(root(a)).contains("مأموریت‌ها: 3"));
        // The portal drops this session from its login table, so its sign-in check answers the
        // refresh below with 401.
        Api.call("/auth/logout", new JSONObject());
        click(root(a), "به‌روزرسانی");
        until(() -> text(root(a)).contains("نشست پایان یافت"));
        assertNull(Api.auth);
    }

    @Test
    public void tabsShowTheOverviewAndVisitActionsChangeIt() throws Exception {
        MainActivity a = signedIn();
        click(root(a), "قطعات");
        // The seeded parts list gives user 1 five of this item, and the quantity is formatted
        // through InvoicePrintHtml.money.
        assertTrue(text(root(a)).contains("فیلتر × " + InvoicePrintHtml.money(5)));
        click(root(a), "کیف پول");
        assertTrue(text(root(a)).contains(InvoicePrintHtml.money(1250000)));
        click(root(a), "مأموریت‌ها");
        // Of visits 101, 102 and 103 only 102 is enroute, so exactly one visit offers route
        // tracking.
        assertEquals(1, count(root(a), "شروع رهگیری مسیر"));
        // Departing moves visit 101 from assigned to enroute in the portal's action table and
        // bumps user 1's version, so a second tracking button must appear.
        click(root(a), "حرکت به محل");
        until(() -> count(root(a), "شروع رهگیری مسیر") == 2);
    }

    @Test
    public void profileChangesPasswordAndSignsOut() throws Exception {
        MainActivity a = signedIn();
        click(root(a), "پروفایل");
        // The portal answers 403 when current_password differs from the stored one. The
        // 12-character new password clears its 8-character minimum.
        type(root(a), "رمز فعلی", "not-mine");
        type(root(a), "رمز جدید", "new-pass-123");
        click(root(a), "تغییر رمز");
        until(() -> text(root(a)).contains("رمز فعلی درست نیست"));
        type(root(a), "رمز فعلی", "ali-pass-1");
        click(root(a), "تغییر رمز");
        until(() -> text(root(a)).contains("رمز عبور تغییر کرد"));
        click(root(a), "خروج");
        until(() -> text(root(a)).contains("از حساب خارج شدید"));
        assertNull(Api.auth);
        Api.login("ali", "new-pass-123");
    }

    @Test
    public void travelSendsPointsAndEndsWhenTheVisitLeavesEnroute() throws Exception {
        MainActivity a = signedIn();
        click(root(a), "مأموریت‌ها");
        // Visit 102 is the only enroute one, so the single button starts its route session.
        Intent start = startTracking(a, "شروع رهگیری مسیر");
        assertEquals("/tracking/102", start.getStringExtra("path"));
        int sid = start.getIntExtra("sid", 0);
        // Must follow startTracking, since the fix goes to that service's LocationManager.
        fix();
        // points counts the distinct point keys the portal accepted for this session.
        until(() -> portal.points(sid) > 0);
        // Moving visit 102 to onsite through the API, not the screen, leaves the service to notice
        // by itself that the visit is no longer enroute.
        Api.call("/visits/102/action", Api.obj("action", "arrive"));
        // The portal marks a session ended only on stop or renew.
        until(() -> portal.ended(sid));
        assertFalse(TrackingService.running);
    }

    @Test
    public void projectTaskTrackingStopsFromTheApp() throws Exception {
        MainActivity a = signedIn();
        click(root(a), "مأموریت‌ها");
        // User 1 owns tasks 7 and 8, so both must show a start button before the first one is
        // pressed.
        until(() -> count(root(a), "شروع رهگیری پروژه") == 2);
        Intent start = startTracking(a, "شروع رهگیری پروژه");
        assertEquals("/project-tracking/7", start.getStringExtra("path"));
        int sid = start.getIntExtra("sid", 0);
        click(root(a), "مأموریت‌ها");
        click(root(a), "توقف رهگیری");
        // Robolectric records started services without running them, so the stop reaches the
        // service only when the test delivers it below, with start id 2 after the 1 used at start.
        Intent stop = shadowOf(a).getNextStartedService();
        assertEquals("stop", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        until(() -> portal.ended(sid));
    }

    @Test
    public void invoiceOfTwoLinesIsQuotedIssuedAndPrinted() throws Exception {
        MainActivity a = signedIn();
        click(root(a), "مأموریت‌ها");
        click(root(a), "فاکتور");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View box = d.getWindow().getDecorView();
        // Issuing with no rows is refused inside the open dialog, so the error is read from the
        // dialog's own view tree.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(box).contains("فاکتور بدون ردیف است"));
        type(box, "تعداد", "2");
        click(box, "افزودن ردیف");
        // Spinners come in tree order, so index 1 is the new row's spinner. The expected total
        // fits the portal's items taken in order: 2 × 450000 + 1 × 600000 = 1500000.
        List<View> rows = views(box, new ArrayList<>());
        rows.removeIf(v -> !(v instanceof Spinner));
        ((Spinner) rows.get(1)).setSelection(2);
        List<View> quantities = views(box, new ArrayList<>());
        quantities.removeIf(v -> !(v instanceof TextView) || !"تعداد".equals(String.valueOf(((TextView) v).getHint())));
        ((TextView) quantities.get(1)).setText("1");
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> text(box).contains(InvoicePrintHtml.money(1500000)));
        type(box, "مبلغ پرداختی", "500000");
        // Paying 500000 of 1500000 leaves 1000000 due, the second amount checked in the printed
        // HTML.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> a.printing != null);
        // The HTML is what the activity loaded into its printing WebView; the load callbacks are
        // then fired as a finished page load would fire them.
        String html = shadowOf(a.printing).getLastLoadDataWithBaseURL().data;
        shadowOf(a.printing).performSuccessfulPageLoadClientCallbacks();
        assertTrue(html.contains(InvoicePrintHtml.money(1500000)));
        assertTrue(html.contains(InvoicePrintHtml.money(1000000)));
    }

    /**
     * Consents to the start button's dialog and runs the service with the intent the app sent.
     */
    private Intent startTracking(MainActivity a, String button) throws Exception {
        // Permissions and an enabled GPS provider are set before the button is pressed, so
        // tracking can begin on the test device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(root(a), button);
        idle();
        // Accepts the consent dialog; the portal refuses to start tracking without consent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda keep the intent, because lambdas capture only
        // effectively final locals. getNextStartedService also removes each intent it returns.
        Intent[] start = new Intent[1];
        until(() -> (start[0] = shadowOf(a).getNextStartedService()) != null);
        service = Robolectric.buildService(TrackingService.class, start[0]).create().startCommand(0, 1);
        assertTrue(TrackingService.running);
        return start[0];
    }

    private void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(35.8);
        l.setLongitude(51.0);
        l.setAccuracy(12f);
        // Wall-clock and elapsed-realtime stamps are both set to now, so the fix reads as fresh.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(service.get().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    private MainActivity signedIn() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        type(root(a), "نام کاربری", "ali");
        type(root(a), "رمز عبور", "ali-pass-1");
        click(root(a), "ورود");
        until(() -> text(root(a)).contains("مأموریت‌ها: 3"));
        return a;
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        // Parents come before their children, so "first match" in the helpers below means first in
        // this order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String text(View root) {
        StringBuilder s = new StringBuilder();
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        return s.toString();
    }

    private static int count(View root, String label) {
        int n = 0;
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) n++;
        return n;
    }

    private static void click(View root, String label) {
        // Clicks only the first exact match and then drains the main looper. A miss fails and
        // shows the whole screen's text.
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) { v.performClick(); idle(); return; }
        throw new AssertionError("no " + label + " in\n" + text(root));
    }

    private static void type(View root, String hint, String value) {
        // String.valueOf turns a missing hint into "null" instead of throwing. Unlike click,
        // typing does not idle the looper.
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && hint.contentEquals(String.valueOf(((TextView) v).getHint()))) {
                ((TextView) v).setText(value);
                return;
            }
        throw new AssertionError("no field " + hint);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Checks once before any idle, then allows up to 1500 rounds of idle plus 20 ms, about 30
        // s plus idle time, before the assertion fails.
        for (int i = 0; i < 1500 && !(ok = done.getAsBoolean()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(ok);
    }
}
