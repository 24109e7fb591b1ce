/*
 * Drives the NMEA reader with real sentences over TCP, UDP and a Bluetooth socket and reads the
 * results back through /status and /nmea. nmea builds sentences with valid checksums, tcp points
 * the reader at a test server and returns the accepted connection, and until waits for the last
 * sentence of a batch before checking. Further cases check bad checksums, reconnects, true wind,
 * aging of keel depth, AIS entries that status drains, and the line monitor and log file.
 */
package com.brisazo.nvcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class NmeaTest extends AppCase {
    static final String RMC = nmea("GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W");
    static final String HDT = nmea("GPHDT,274.0,T");
    static final String DBT = nmea("SDDBT,41.0,f,12.5,M,6.8,F");

    static String nmea(String body) {
        // The checksum is the XOR of every character between '$' and '*', written as two uppercase
        // hex digits.
        int x = 0;
        for (char c : body.toCharArray()) x ^= c;
        return String.format("$%s*%02X", body, x);
    }

    /** Points the reader at a TCP server of the test and hands over its connection. */
    OutputStream tcp(ServerSocket feed, int gpsSource) throws Exception {
        // A change of nmeaSource makes status restart the reader, which then connects to this
        // server.
        status("nmeaHost=127.0.0.1&nmeaPort=" + feed.getLocalPort() + "&nmeaSource=1&gpsSource=" + gpsSource);
        feed.setSoTimeout(10000);
        return feed.accept().getOutputStream();
    }

    static void send(OutputStream out, String... lines) throws Exception {
        // Lines go out in ASCII with CR LF after each one, the last included.
        out.write((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Test
    public void tcpSentencesReachStatus() throws Exception {
        start();
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            OutputStream out = tcp(feed, 1);
            send(out, RMC, HDT, DBT, nmea("TIROT,12.5,A"), nmea("WIMWV,90.0,R,10.0,M,A"));
            // MWV is sent last, so once wspdR reads 10 the earlier sentences have been applied.
            until(() -> status("").getDouble("wspdR") == 10.0);
            JSONObject st = status("");
            // 4807.038 N is 48 degrees plus 7.038/60 minutes, 48.1173; 01131.000 E gives 11 +
            // 31/60 = 11.51667.
            assertEquals(48.1173, st.getDouble("lat"), 1e-4);
            assertEquals(11.51667, st.getDouble("lon"), 1e-4);
            // 22.4 knots at 0.514444 m/s per knot comes to about 11.52 m/s.
            double sog = 22.4 * 0.514444;
            assertEquals(sog, st.getDouble("sog"), 1e-6);
            assertEquals(84.4, st.getDouble("cog"), 1e-9);
            assertEquals(274.0, st.getDouble("hdg"), 1e-9);
            assertEquals(12.5, st.getDouble("rot"), 1e-9);
            // DBT gives feet, metres and fathoms; the status route reports the 12.5 metres.
            assertEquals(12.5, st.getDouble("dbt"), 1e-9);
            assertEquals(1, st.getInt("nmea"));
            // true wind from the apparent 10 m/s abeam and the boat's speed
            double wspdT = Math.sqrt(sog * sog + 100);
            // With sog near 11.52, wspdT = sqrt(132.8 + 100), about 15.26, and wdirT = acos(-11.52
            // / 15.26), about 139 degrees.
            assertEquals(wspdT, st.getDouble("wspdT"), 1e-6);
            assertEquals(Math.toDegrees(Math.acos(-sog / wspdT)), st.getDouble("wdirT"), 1e-6);
            // a line with a wrong checksum changes nothing
            String bad = nmea("GPRMC,123520,A,5000.000,N,00100.000,E,001.0,001.0,230394,003.1,W");
            // The final two hex digits are replaced by a different pair; the HDT after it marks
            // when the bad line has been handled.
            send(out, bad.substring(0, bad.length() - 2) + (bad.endsWith("00") ? "11" : "00"), nmea("GPHDT,100.0,T"));
            until(() -> status("").getDouble("hdg") == 100.0);
            assertEquals(48.1173, status("").getDouble("lat"), 1e-4);
            // a new port alone, while the reader runs, is read from
            try (ServerSocket second = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // The reader is running, so a new port alone makes status restart it.
                status("nmeaPort=" + second.getLocalPort());
                second.setSoTimeout(10000);
                Socket peer = second.accept();
                send(peer.getOutputStream(), nmea("GPHDT,55.0,T"));
                until(() -> status("").getDouble("hdg") == 55.0);
                // a reset connection is opened again
                peer.setSoLinger(true, 0);
                peer.close();
                out = second.accept().getOutputStream();
            }
            // standing still, the true wind is the apparent wind
            send(out, nmea("GPRMC,123521,A,4807.038,N,01131.000,E,000.0,084.4,230394,003.1,W"), nmea("WIMWV,45.0,R,8.0,M,A"));
            until(() -> status("").getDouble("wspdR") == 8.0);
            assertEquals(8.0, status("").getDouble("wspdT"), 1e-9);
            assertEquals(45.0, status("").getDouble("wdirT"), 1e-9);
            // a keel depth from DPT alone is cleared once DPT stops coming
            CpNvApp.lastdbk = 0;
            send(out, nmea("SDDPT,12.5,-1.0,100"));
            until(() -> status("").getDouble("dbk") == 11.5);
            // Moves the last DPT time back by 61, so the following HDT finds it stale and dbk
            // drops to 0.
            CpNvApp.lastdpt -= 61;
            send(out, HDT);
            until(() -> status("").getDouble("dbk") == 0.0);
        }
    }

    @Test
    public void udpDatagramsAreAssembledIntoLines() throws Exception {
        start();
        int port;
        // Finds a free UDP port and releases it for the reader.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        status("nmeaHost=0.0.0.0&nmeaPort=" + port + "&nmeaSource=1&gpsSource=1");
        // Each datagram ends in the middle of a sentence, so the values appear only if the reader
        // joins the parts into lines.
        String[] grams = {RMC + "\n" + HDT.substring(0, 7), HDT.substring(7) + "\n" + DBT.substring(0, 9), DBT.substring(9) + "\n"};
        try (DatagramSocket out = new DatagramSocket()) {
            // The datagrams are sent again on every try, since any sent before the reader listens
            // are lost.
            until(() -> {
                for (String g : grams)
                    out.send(new DatagramPacket(g.getBytes(), g.length(), InetAddress.getLoopbackAddress(), port));
                Thread.sleep(200);
                return status("").getDouble("dbt") == 12.5;
            });
        }
        JSONObject st = status("");
        assertEquals(48.1173, st.getDouble("lat"), 1e-4);
        assertEquals(274.0, st.getDouble("hdg"), 1e-9);
    }

    @Test
    public void bluetoothPairedDeviceAfterPermission() throws Exception {
        start();
        // The test expects these settings to make the reader ask for BLUETOOTH_CONNECT and report
        // nmea 0 until it is granted.
        status("nmeaHost=0.0.0.5&nmeaPort=0&nmeaSource=1&gpsSource=1");
        until(() -> shadowOf(activity.get()).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, status("").getInt("nmea"));

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice gps = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(gps));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Bytes written here show up on the input of the socket the device hands out.
        OutputStream out = shadowOf(gps.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        send(out, RMC, nmea("GPHDT,77.0,T"));
        until(() -> status("").getDouble("hdg") == 77.0);
        assertEquals(48.1173, status("").getDouble("lat"), 1e-4);
    }

    @Test
    public void aisTargetsAndOwnShip() throws Exception {
        start();
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            OutputStream out = tcp(feed, 1);
            send(out, "!AIVDM,1,1,,A,13`l7@0uQsPDVG0N2Vp1j1Jt0000,0*03",
                    "!AIVDM,2,1,7,A,53`l7@02Fe3u0C7;?@1<D6098DE`D0000000000U1@D345WdN6@CDm1DQ0C@,0*47",
                    "!AIVDM,2,2,7,A,00000000000,2*23",
                    "!AIVDM,1,1,,B,B3a>Lv00?H4dBh7K::1=8t:5j000,0*55",
                    "!AIVDM,1,1,,B,H3a>LvQ<4ThHU<P000000000000,2*2D",
                    "!AIVDM,1,1,,B,H3a>LvTT123430q@5mnop00`6120,0*41",
                    "!AIVDM,1,1,,B,402E341vQH`9:PBCp0MhC0100000,0*2A");
            // Each status call drains the pending AIS entries, so the entries are gathered across
            // polls until six have arrived.
            JSONArray ais = new JSONArray();
            until(() -> {
                JSONArray more = status("").getJSONArray("ais");
                for (int i = 0; i < more.length(); i++) ais.put(more.get(i));
                return ais.length() >= 6;
            });
            JSONObject pos = ais.getJSONObject(0);
            assertEquals(244123456, pos.getLong("userid"));
            assertEquals((int) ((4.5 + 180.0) / 360 * CpNmea.MERC_SPHERE_BASE), pos.getInt("X"));
            assertTrue(pos.getInt("Y") < CpNmea.MERC_SPHERE_BASE / 2);
            assertEquals(12.3 * 0.514444444, pos.getDouble("sog"), 1e-6);
            assertEquals(45.6, pos.getDouble("cog"), 1e-9);
            JSONObject ship = ais.getJSONObject(1);
            assertEquals(244123456, ship.getLong("userid"));
            assertEquals("SEA BREEZE", ship.getString("name"));
            JSONObject classB = ais.getJSONObject(2);
            assertEquals(244555000, classB.getLong("userid"));
            assertEquals(6.1 * 0.514444444, classB.getDouble("sog"), 1e-6);
            assertEquals(123.4, classB.getDouble("cog"), 1e-9);
            assertEquals("SAILFISH", ais.getJSONObject(3).getString("name"));
            assertEquals("PE5678", ais.getJSONObject(4).getString("callsign"));
            assertEquals(1715933350, ais.getJSONObject(5).getLong("aistime"));

            // With gpsSource=2 the own-ship position is expected to come from the AIVDO report.
            status("gpsSource=2");
            send(out, "!AIVDO,1,1,,A,13aaW?h00jbl8p1dVRp:S8Lt0000,0*42");
            until(() -> status("").getInt("fix") == 800);
            JSONObject st = status("");
            assertEquals(-33.9, st.getDouble("lat"), 1e-6);
            assertEquals(151.2, st.getDouble("lon"), 1e-6);
            assertEquals(270.0, st.getDouble("cog"), 1e-9);
        }
    }

    @Test
    public void monitorListsLinesNewestFirstAndLogsThem() throws Exception {
        start();
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            send(tcp(feed, 1), RMC, HDT);
            // /nmea lists the newest line first, so HDT comes before RMC, while the log file keeps
            // them in arrival order.
            until(() -> new JSONArray(get("/nmea")).length() == 2);
            JSONArray lines = new JSONArray(get("/nmea"));
            assertEquals(HDT, lines.getString(0));
            assertEquals(RMC, lines.getString(1));
            File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "nvChartsNmeaLog.txt");
            assertTrue(Files.readString(log.toPath()).endsWith(RMC + "\n" + HDT + "\n"));
        }
    }
}
