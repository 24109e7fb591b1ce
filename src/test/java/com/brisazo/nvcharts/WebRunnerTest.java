/*
 * Drives the local server's endpoints (/insert, /sql, /sdata, /get, /del, /track, /status) over
 * HTTP after start(). Location fixes fed through service.get().newLocation exercise track logging,
 * the anchor alarm and proximity alerts. Settings go in as query strings on status(...), and until
 * polls for effects that only show up later. The last test checks that destroying the service
 * shuts down the server, the NMEA reader and the user database while a client connection is still
 * open.
 */
package com.brisazo.nvcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class WebRunnerTest extends AppCase {

    @Test
    public void pagesByKeyTypeGzipAndLanguage() throws Exception {
        start();
        // The script is gzipped and then hex-encoded so it can be inserted as an SQLite blob
        // literal x'...'.
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
            gz.write("var x = 1;".getBytes());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : packed.toByteArray()) hex.append(String.format("%02x", b));
        // The app.js row has p=1 and l='**' and is later served gzip-encoded; fr.txt is stored
        // under language 'xx' and later answers 404.
        assertEquals("OK", text(open("/insert/core.x57db", "INSERT INTO nkvt (k,v,t,p,l,ts) VALUES ('app.js',x'" + hex
                + "',3,1,'**',0);INSERT INTO nkvt (k,v,t,p,l,ts) VALUES ('fr.txt','oui',4,0,'xx',0)")));

        HttpURLConnection page = open("/index.html", null);
        assertEquals("text/html; charset=utf-8", page.getContentType());
        assertEquals(text(open("/", null)), text(page));
        assertEquals(404, open("/missing.html", null).getResponseCode());
        assertEquals(404, open("/fr.txt", null).getResponseCode());
        HttpURLConnection js = open("/app.js", null);
        assertEquals("gzip", js.getContentEncoding());
        assertEquals("application/javascript", js.getContentType());
        // The body is the stored compressed bytes, so gunzipping it gives back the original text.
        assertEquals("var x = 1;", new String(new GZIPInputStream(js.getInputStream()).readAllBytes()));
    }

    @Test
    public void sqlApiOnDatabaseFiles() throws Exception {
        start();
        // The q=7 insert stores five values and reports "OK 1". The q=6 range query from
        // 1600000000 to 1800000000 returns the row reordered as
        // [1700000000,10.5,54.25,5,"note",1].
        assertEquals("OK 1", get("/sql/navipack.trip?q=7,note,1700000000,10.5,54.25,5"));
        assertEquals("[[1700000000,10.5,54.25,5,\"note\",1]]", get("/sql/navipack.trip?q=6,1600000000,1800000000"));
        // With q=P the request body is SQL and the values after P fill its ? marks, so t=5 finds
        // the row whose text was "note".
        assertEquals("[[\"note\"]]", text(open("/sql/navipack.trip?q=P,5", "SELECT v FROM log WHERE t=?")));
        // One /insert body may hold several statements separated by ';', and a single "OK" answers
        // for all of them.
        assertEquals("OK", text(open("/insert/navipack.trip", "INSERT INTO log (ts,t,v) VALUES (1,9,'a');INSERT INTO log (ts,t,v) VALUES (2,9,'b')")));
        assertEquals("[[2]]", text(open("/sql/navipack.trip?q=P", "SELECT count(*) FROM log WHERE t=9")));
        // In each line the value comes first, base64-encoded, then the key and further columns;
        // /get later returns the decoded value.
        assertEquals("OK", text(open("/sdata/navipack.trip/17/1", "aGVsbG8=,greeting,4,0,**,0,3,0\nd29ybGQ=,other,4,0,**,0")));
        assertEquals("hello", get("/get/navipack.trip/greeting"));
        // a shorter row takes nothing from the row before
        assertEquals("[[\"other\"]]", text(open("/sql/navipack.trip?q=P", "SELECT k FROM nkvt WHERE src IS NULL")));
        // A failing query answers 500, a failing insert answers 501, and /get on a pack file that
        // does not exist answers 500.
        assertEquals(500, open("/sql/navipack.trip?q=P", "SELECT * FROM nothing").getResponseCode());
        assertEquals(501, open("/insert/navipack.trip", "INSERT INTO nothing VALUES (1)").getResponseCode());
        assertEquals(500, open("/get/A000099.navipack/chart/name", null).getResponseCode());

        File pack = new File(CpNvApp.fileDir + "A000042.navipack");
        CpDatabase db = new CpDatabase(pack.getPath(), false);
        db.createTrip();
        db.writeValueToCore("chart/name", "Bay");
        db.close();
        assertEquals("Bay", get("/get/A000042.navipack/chart/name"));
        // /del answers with text starting "000 " and removes the file from disk.
        assertTrue(get("/del/A000042.navipack").startsWith("000 "));
        assertFalse(pack.exists());
        // a failed write leaves no transaction open behind it
        assertEquals(500, CpNvApp.userdata.execSql("q=P", "INSERT INTO nothing VALUES (1)".getBytes()).status);
        assertFalse(CpNvApp.userdata.db.inTransaction());
    }

    @Test
    public void trackRecordsByDistanceAndTime() throws Exception {
        start();
        // 54.0 to 54.01 is about 1.1 km north, so it passes logDist=100; 54.01 to 54.0102 is about
        // 22 m, so it does not.
        status("logMode=1&logDist=100&logTime=3600");
        Callable<JSONArray> track = () -> new JSONObject(get("/track/0")).getJSONArray("track");
        service.get().newLocation(fix(54.0, 10.0));
        until(() -> track.call().length() == 1);
        service.get().newLocation(fix(54.01, 10.0));
        until(() -> track.call().length() == 2);
        // closer than logDist and sooner than logTime
        service.get().newLocation(fix(54.0102, 10.0));
        // A point that should not appear cannot be polled for, so a fixed wait gives the service
        // time before the count is checked.
        Thread.sleep(500);
        assertEquals(2, track.call().length());
        // The newest point comes first, and each entry holds longitude at index 0 and latitude at
        // index 1.
        assertEquals(54.01, track.call().getJSONArray(0).getDouble(1), 1e-6);
        assertEquals(10.0, track.call().getJSONArray(1).getDouble(0), 1e-6);
    }

    @Test
    public void anchorAlarmRaisedAndCleared() throws Exception {
        Uri beep = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.beep05);
        // ShadowMediaPlayer can only play a data source that has media info registered; here that
        // is 200 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, beep), new ShadowMediaPlayer.MediaInfo(200, 0));
        start();
        activity.pause();
        idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        status("anchorLat=54.0&anchorLon=10.0&anchorRad=50");
        // 0.0001° of latitude is about 11 m, inside the 50 m radius; the later 0.0018° is about
        // 200 m, outside it.
        service.get().newLocation(fix(54.0001, 10.0));
        until(() -> status("").getInt("anchorAlert") == 0);
        assertNull(shadowOf(nm).getNotification(1001));
        service.get().newLocation(fix(54.0018, 10.0));
        // The alarm's player is created only after the fix is handled, so the test waits for it
        // before checking alert state, notification 1001 and USAGE_ALARM.
        until(() -> service.get().mMediaPlayer != null);
        assertEquals(1, status("").getInt("anchorAlert"));
        assertNotNull(shadowOf(nm).getNotification(1001));
        assertTrue(service.get().mMediaPlayer.isPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(service.get().mMediaPlayer).getAudioAttributes().getUsage());
        // Writing anchorAlert=0 through status clears the alert, cancels notification 1001 and
        // sets mMediaPlayer back to null.
        assertEquals(0, status("anchorAlert=0").getInt("anchorAlert"));
        assertNull(shadowOf(nm).getNotification(1001));
        assertNull(service.get().mMediaPlayer);
    }

    @Test
    public void proximityAlertOnceThenResting() throws Exception {
        start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        text(open("/insert/maps.x57db", "INSERT INTO basedata (id,lon,lat,class,objnam,fid,src,scamin,viewed) VALUES (7,10.0,54.0,'BOYLAT','Buoy A',0,6,0,0)"));
        // The first fix, about 11 km from the buoy, must set lastProximityAlert to 1 before the
        // close approach is sent.
        service.get().newLocation(fix(54.1, 10.0));
        until(() -> CpNvApp.lastProximityAlert == 1);
        // About 100 m from the buoy: notification 1002 names the buoy's objnam, and its id 7 is
        // written to delayAlert.
        service.get().newLocation(fix(54.0009, 10.0));
        until(() -> shadowOf(nm).getNotification(1002) != null);
        assertEquals("Close to Buoy A", shadowOf(nm).getNotification(1002).extras.getString("android.text"));
        assertEquals("[[7]]", text(open("/sql/maps.x57db?q=P", "SELECT did FROM delayAlert")));
        nm.cancel(1002);
        // With id 7 in delayAlert, a further close fix posts no notification after the user's
        // cancel.
        service.get().newLocation(fix(54.0008, 10.0));
        Thread.sleep(500);
        assertNull(shadowOf(nm).getNotification(1002));
    }

    @Test
    public void stopEndsServerReaderAndDatabases() throws Exception {
        start();
        status("nmeaHost=127.0.0.1&nmeaPort=9&nmeaSource=1");
        try (Socket client = new Socket("127.0.0.1", 9999)) {
            client.getOutputStream().write("GET /status HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = client.getInputStream();
            // Reading one byte proves the server is answering on this connection before the
            // service is destroyed.
            assertTrue(in.read() > 0);
            service.destroy();
            service = null;
            // These checks run straight after destroy(), so shutdown must finish synchronously.
            assertEquals(0, CpWebRunner.running);
            assertNull(CpNmea.nmeaThread);
            assertNull(CpNvApp.userdata.db);
            // After shutdown the open connection must reach end of stream within 5 s; otherwise
            // the read times out and the test fails.
            client.setSoTimeout(5000);
            while (in.read() >= 0) ;
        }
    }
}
