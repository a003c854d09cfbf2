package com.torlafen.gorequest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.SiteServer;

/**
 * The host's part in the tests: the device (permission, GPS, fixes, touches) and the stand-in
 * server, started once for the whole run with an empty store before each test.
 */
final class Host {
    static final double[] ROUND_ROCK = {30.5083, -97.6789};
    static final double[] ROUND_ROCK_EAST = {30.5170, -97.6560};
    static final double[] AUSTIN = {30.2653, -97.7466};
    static final double[] TORONTO = {43.6535, -79.3841};
    static final double[] SPRINGFIELD = {39.7990, -89.6440};
    private static SiteServer server;
    /** The device's background threads, held: Robolectric's clock would end the GPS watchdogs' sleeps at once. */
    static PausedExecutorService background;

    private Host() {
    }

    static SiteServer server() throws Exception {
        if (server == null) {
            server = new SiteServer(new java.io.File("stubs/server/sites.json"), new java.io.File("target/stub-server/store.json"));
            try {
                server.listen();
            } catch (java.net.BindException e) {
                // a test class in another Robolectric sandbox of this run serves the same files
            }
        }
        server.writeStore(new JSONObject());
        return server;
    }

    static GORequestApp app() {
        return (GORequestApp) RuntimeEnvironment.getApplication();
    }

    /** Location permission granted and GPS on. */
    static void deviceReady() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // one process runs all tests here: FileProvider would keep the first test's folders
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The launcher started, then one fix, run until the site reply or a dialog. */
    static MainGORequest startAt(double[] where) throws Exception {
        MainGORequest main = org.robolectric.Robolectric.buildActivity(MainGORequest.class).setup().get();
        fix(where);
        waitFor(() -> app().getDidSite() || !dialogText().isEmpty());
        return main;
    }

    static void clickDialog(int which) throws Exception {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /** Clicks the main screen's button with that label. */
    static void clickButton(MainGORequest main, String text) {
        clickCell((ViewGroup) main.findViewById(R.id.horizontalTop), text);
    }

    private static boolean clickCell(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 2 && ((ViewGroup) child).getChildAt(1) instanceof TextView
                    && ((TextView) ((ViewGroup) child).getChildAt(1)).getText().toString().equals(text)) {
                return ((ViewGroup) child).getChildAt(0).performClick();
            }
            if (child instanceof ViewGroup && clickCell((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }

    static void fix(double[] latLng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latLng[0]);
        loc.setLongitude(latLng[1]);
        loc.setAccuracy(10);
        loc.setTime(System.currentTimeMillis());
        // the app asks for a fix at most every 5 seconds
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(loc);
    }

    /** Runs the main looper until the condition holds, as the device would while answers arrive. */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting " + app().getLogStr().substring(Math.max(0, app().getLogStr().length() - 3000)));
            }
            Thread.sleep(20);
        }
    }

    static void taps(View view, int count) {
        for (int i = 0; i < count; i++) {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
            SystemClock.sleep(100);
        }
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = d.findViewById(android.R.id.message);
            String head = title == null || title.getText().length() == 0 ? "" : title.getText() + ": ";
            return head + (message == null ? "" : message.getText());
        }
        return "";
    }

    /** The first view of that type below the group, depth first. */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child) : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
