/*
 * Checks app start-up end to end under Robolectric: start() brings up the loopback HTTP server on
 * port 9999, which the activity's WebView loads. The tests then talk to that server over real HTTP
 * through the AppCase helpers open, get and status. They also drive the activity lifecycle with
 * pause, resume and idle before asserting. The link-handling test builds MainActivity by itself
 * and never calls start().
 */
package com.brisazo.nvcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppCase {

    @Test
    public void startServesThePageTheWebViewLoads() throws Exception {
        start();
        HttpURLConnection c = open("/", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        assertTrue(text(c).contains("<h1>Charts</h1>"));
        // The WebView is pointed at the same loopback server, so the page fetched above is the one
        // the activity shows.
        assertEquals("http://127.0.0.1:9999/", shadowOf(activity.get().webView).getLastLoadedUrl());
        // the app's identity values reach the pages
        JSONObject st = status("");
        assertEquals("2.709.182", st.getString("hostversion"));
        assertEquals("com.brisazo.nvcharts", st.getString("pgkName"));
        assertEquals(app.getString(R.string.app_name), st.getString("appname"));
        assertTrue(st.getString("device").startsWith("A|35|"));
    }

    @Test
    public void olderCoreIsReplacedAndLocalStoreKept() throws Exception {
        // The core is written before start() with baseversion "1.5", so start() sees an older core
        // and must replace it while carrying over the local/ entry.
        CpDatabase old = new CpDatabase(app.getFilesDir() + "/core.x57db", false);
        old.createTrip();
        old.writeValueToCore("prep/baseversion.txt", "1.5");
        old.writeValueToCore("local/localStore.json", "{\"a\":1}");
        old.close();
        start();
        // The version entry now equals CpVersion.baseversion instead of "1.5", which proves the
        // core was replaced, yet localStore.json still reads back unchanged.
        assertEquals(CpVersion.baseversion, get("/get/core.x57db/prep/baseversion.txt"));
        assertEquals("{\"a\":1}", get("/get/core.x57db/local/localStore.json"));
        assertEquals(200, open("/index.html", null).getResponseCode());
    }

    @Test
    public void backgroundNotificationAndReloadAfterRendererCrash() throws Exception {
        start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Pausing puts the app in the background, and that is when notification 9998 is expected;
        // resuming must remove it again.
        activity.pause();
        idle();
        assertNotNull(shadowOf(nm).getNotification(9998));
        // a tap on it opens the app's own destination
        assertEquals(1, shadowOf(shadowOf(nm).getNotification(9998).contentIntent).getSavedIntent().getIntExtra("dest", 0));
        activity.resume();
        idle();
        assertNull(shadowOf(nm).getNotification(9998));
        WebView crashed = activity.get().webView;
        // The renderer crash is simulated with a null detail. The replacement WebView is only
        // checked after a later pause/resume cycle.
        new CpWebViewClient().onRenderProcessGone(crashed, null);
        idle();
        activity.pause().resume();
        idle();
        // assertNotSame proves a new WebView object was built rather than the old one being
        // reloaded, and the new one loads the same loopback URL.
        assertNotSame(crashed, activity.get().webView);
        assertEquals("http://127.0.0.1:9999/", shadowOf(activity.get().webView).getLastLoadedUrl());
    }

    @Test
    public void onlineWhenThePingServerAnswers() throws Exception {
        // the ping server's name points at this machine, where the ping's own UDP port 7000 answers
        start();
        // The online flag is not set at once, so the condition is handed to until as a lambda
        // rather than asserted a single time.
        until(() -> status("").getInt("online") == 1);
    }

    @Test
    public void externalLinksAndPdfsOpenOutside() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CpWebViewClient client = new CpWebViewClient();
        // A URL on the app's own loopback server stays inside the WebView, so no activity is
        // started.
        client.onLoadResource(main.webView, "http://127.0.0.1:9999/index.html");
        assertNull(shadowOf(main).getNextStartedActivity());
        client.onLoadResource(main.webView, "https://example.org/page");
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/page", link.getDataString());
        // A .pdf URL is handed out with MIME type application/pdf, whereas the plain page is only
        // checked for ACTION_VIEW and its data URI.
        client.onLoadResource(main.webView, "https://example.org/chart.pdf");
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
    }
}
