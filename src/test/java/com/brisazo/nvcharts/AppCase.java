package com.brisazo.nvcharts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as it starts (MainActivity set up, CpBgService created) and talks HTTP to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    ActivityController<MainActivity> activity;
    ServiceController<CpBgService> service;
    Application app;

    @Before
    public void reset() {
        // Without keep-alive, every request opens its own connection, so a new server runner
        // answers it.
        System.setProperty("http.keepAlive", "false");
        app = RuntimeEnvironment.getApplication();
        CpNvApp.gpsSource = CpNvApp.nmeaSource = CpNvApp.lastProximityAlert = 0;
        CpNvApp.anchorRad = CpNvApp.aisuserid = 0;
        CpNvApp.isForeground = true;
        CpBgService.locOnOff = 0;
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(CpBgService.class).create();
        // Runs pending main-looper work, such as the service's broadcasts to the activity.
        idle();
    }

    @After
    public void stop() {
        // Null when a test never called start.
        if (service != null) service.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static HttpURLConnection open(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
        // Setting doOutput makes HttpURLConnection send a POST with the body.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    static String text(HttpURLConnection c) throws IOException {
        // For codes of 400 and above, getInputStream throws, so the error stream is read and a 500
        // "ERR ..." text comes back as a string.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static String get(String path) throws IOException {
        return text(open(path, null));
    }

    static JSONObject status(String query) throws Exception {
        return new JSONObject(get("/status?" + query));
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Up to 100 tries 100 ms apart, then one last check that fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(100);
        assertTrue(done.call());
    }

    static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Every fix has a 5 m accuracy and the current time; callers override what they need.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
