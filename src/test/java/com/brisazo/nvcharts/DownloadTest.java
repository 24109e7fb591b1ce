/*
 * Tests chart downloads through the HTTP routes: serve builds a pack holding one value, serves it
 * from a ChartServer and returns the download spec, /download/<spec> starts the download, and
 * /dlstat is polled until "s" is 0, after which "e" holds the result. Other tests swap in a raw
 * socket to cut replies short or reset them, or point at a port with no listener, and then check
 * the resume offsets, error codes and the final file.
 */
package com.brisazo.nvcharts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import chartserver.ChartServer;

public class DownloadTest extends AppCase {
    ChartServer charts;
    byte[] pack;

    /** Puts pack A<id>.navipack with one value in the stand-in's folder and points the app at it. */
    String serve(int id, String key, String value) throws Exception {
        File folder = Files.createTempDirectory("charts").toFile();
        CpDatabase db = new CpDatabase(String.format("%s/A%06d.navipack", folder, id), false);
        db.createTrip();
        db.writeValueToCore(key, value);
        db.close();
        // The exact bytes are kept so later tests can compare them with the downloaded file and
        // serve slices of them.
        pack = Files.readAllBytes(new File(folder, String.format("A%06d.navipack", id)).toPath());
        charts = new ChartServer(folder, 0);
        CpNvApp.chartServer = "http://127.0.0.1:" + charts.port();
        CRC32 crc = new CRC32();
        crc.update(pack);
        // The spec is the id, 1, the length and the CRC-32 in hex, separated by %20, which answer
        // decodes to spaces: for id 42 it starts "42%201%20".
        return id + "%201%20" + pack.length + "%20" + Long.toHexString(crc.getValue());
    }

    static JSONObject finished(String spec) throws Exception {
        get("/download/" + spec);
        // An "s" of 0 is taken as finished; the next call reads the final state.
        until(() -> new JSONObject(get("/dlstat")).getInt("s") == 0);
        return new JSONObject(get("/dlstat"));
    }

    @After
    public void stopCharts() {
        if (charts != null) charts.stop();
    }

    @Test
    public void packIsDownloadedAndReadable() throws Exception {
        start();
        assertEquals(0, finished(serve(42, "chart/name", "Bay")).getInt("e"));
        assertTrue(new File(CpNvApp.fileDir + "A000042.navipack").exists());
        assertEquals("Bay", get("/get/A000042.navipack/chart/name"));
    }

    @Test
    public void partialDownloadIsResumed() throws Exception {
        start();
        String spec = serve(42, "chart/name", "Bay");
        // A partial N<id>.temp of 1000 bytes should make the next request start at offset 1000 and
        // end with a file equal to the whole pack.
        Files.write(new File(CpNvApp.fileDir + "N000042.temp").toPath(), Arrays.copyOf(pack, 1000));
        assertEquals(0, finished(spec).getInt("e"));
        assertEquals(1000, charts.lastOffset);
        assertArrayEquals(pack, Files.readAllBytes(new File(CpNvApp.fileDir + "A000042.navipack").toPath()));
    }

    @Test
    public void resetAndShortRepliesAreResumedWithoutGap() throws Exception {
        start();
        String spec = serve(42, "chart/name", "Bay");
        int[] ends = {1000, 2000, pack.length};
        long[] times = new long[3];
        // A plain socket plays the chart server here, so each reply can be cut short or reset on
        // purpose.
        try (ServerSocket raw = new ServerSocket(0, 3, InetAddress.getLoopbackAddress())) {
            CpNvApp.chartServer = "http://127.0.0.1:" + raw.getLocalPort();
            raw.setSoTimeout(10000);
            get("/download/" + spec);
            for (int i = 0; i < 3; i++) {
                try (Socket c = raw.accept()) {
                    times[i] = System.currentTimeMillis();
                    String request = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                    // Pulls the p value from the request line; the requests must start at 0, 1000
                    // and 2000, where each earlier reply stopped.
                    int p = Integer.parseInt(request.replaceAll(".*&p=(\\d+)&.*", "$1"));
                    assertEquals(i == 0 ? 0 : ends[i - 1], p);
                    OutputStream out = c.getOutputStream();
                    // The header promises all remaining bytes, but only up to ends[i] are sent, so
                    // the first two replies come up short and the third completes the pack.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (pack.length - p) + "\r\n\r\n").getBytes());
                    out.write(pack, p, ends[i] - p);
                    out.flush();
                    // Gives the client time to read the bytes before the connection is reset or
                    // closed.
                    Thread.sleep(300);
                    // the first connection is reset, the second one ends early
                    if (i == 0) c.setSoLinger(true, 0);
                }
            }
        }
        until(() -> new JSONObject(get("/dlstat")).getInt("s") == 0);
        assertEquals(0, new JSONObject(get("/dlstat")).getInt("e"));
        assertArrayEquals(pack, Files.readAllBytes(new File(CpNvApp.fileDir + "A000042.navipack").toPath()));
        // an early end is tried again after the pause, not at once
        assertTrue(times[2] - times[1] >= 4000);
    }

    @Test
    public void wrongCrcCancelAndBadSpecEndWithErrors() throws Exception {
        start();
        String spec = serve(42, "chart/name", "Bay");
        // Swapping the CRC for 12345 must end with error -5 and no temp file left behind.
        assertEquals(-5, finished(spec.substring(0, spec.lastIndexOf("%20")) + "%2012345").getInt("e"));
        assertFalse(new File(CpNvApp.fileDir + "N000042.temp").exists());

        // A length of "x" must end with error -1.
        assertEquals(-1, finished("42%201%20x").getInt("e"));

        try (ServerSocket closed = new ServerSocket(0)) {
            CpNvApp.chartServer = "http://127.0.0.1:" + closed.getLocalPort();
        }
        get("/download/43%201%20100%200");
        Thread.sleep(500);
        assertEquals(2, new JSONObject(get("/dlstat")).getInt("s"));
        get("/dlstat/**");
        until(() -> new JSONObject(get("/dlstat")).getInt("s") == 0);
        assertEquals(-7, new JSONObject(get("/dlstat")).getInt("e"));
    }

    @Test
    public void packOneBecomesTheCoreData() throws Exception {
        start();
        // Pack 1 replaces the app data, so "/" serves the new index.html.
        assertEquals(0, finished(serve(1, "index.html", "<p>new core</p>")).getInt("e"));
        assertEquals("<p>new core</p>", get("/"));
    }
}
