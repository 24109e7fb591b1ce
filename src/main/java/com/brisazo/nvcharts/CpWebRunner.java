/*
 * Serves one accepted socket by reading a request line, its headers and a body of Content-Length
 * bytes, then routing the path through answer and writing the result with send, over and over on
 * the same connection. answer maps the first path segment to app data, downloads, tracks, recent
 * NMEA lines, the status call or one of several databases chosen by the second segment. status
 * writes query values into the static CpNvApp settings, restarts the NMEA reader when its source
 * changes, and returns a JSON snapshot that drains the pending AIS entries under CpNvApp.lck.
 * Runners share the static running counter and CpWebServer.allsocket.
 */
package com.brisazo.nvcharts;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Answers the HTTP/1.1 requests of one connection, keep-alive, until the client closes it or
 * stopServer sets removed and closes the streams.
 */
public class CpWebRunner implements Runnable {

    /**
     * Number of runners inside run; it is changed only under the CpWebRunner.class lock, because
     * volatile alone does not make ++ and -- atomic.
     */
    public static volatile int running;
    Socket server;
    InputStream istream;
    OutputStream ostream;
    /**
     * Once set, the loop ends before the next request and run leaves CpWebServer.allsocket alone.
     */
    volatile boolean removed = false;

    /**
     * If getting a stream fails, the failure is only logged and the stream stays null; the first
     * read in run then throws, the outer catch logs it, and the socket is closed.
     */
    CpWebRunner(Socket server) {
        this.server = server;
        try {
            // Buffered because readLine pulls one byte at a time; the body read uses this same
            // stream, so bytes already buffered past the headers are not lost.
            istream = new BufferedInputStream(server.getInputStream());
            ostream = server.getOutputStream();
        } catch (Exception e) { Log.d("nvcharts", e.toString()); }
    }

    @Override
    public void run() {
        synchronized (CpWebRunner.class) { running++; }
        try {
            String line;
            // A null line means the client closed the connection, which ends the loop normally.
            while (!removed && (line = readLine()) != null) {
                // Skips blank lines that may come before a request line.
                if (line.isEmpty())
                    continue;
                // "GET /status?x=1 HTTP/1.1" gives request[1] = "/status?x=1"; the method is not
                // checked, so GET and POST route the same way.
                String[] request = line.split(" ");
                int length = 0;
                // Reads headers up to the blank line and keeps only Content-Length:
                // "Content-Length: 12" gives substring(15) " 12" and then 12; a value that is not
                // a number throws and closes the connection.
                while ((line = readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase(Locale.US).startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                }
                // read may return fewer bytes than asked, so the loop continues until length bytes
                // have arrived; an end of stream in the middle of the body throws and ends the
                // connection.
                byte[] body = new byte[length];
                for (int n = 0, r; n < length; n += r)
                    if ((r = istream.read(body, n, length - n)) < 0) throw new Exception("EOF");
                CpWebData reply;
                try {
                    // With no body, handlers get null rather than an empty array.
                    reply = answer(request[1], length > 0 ? body : null);
                } catch (Exception e) {
                    Log.e("nvcharts", e.toString());
                    // A failing handler becomes a 500 plain-text reply, and the connection stays
                    // open for the next request.
                    reply = new CpWebData("ERR " + e, CpWebData.MIME_TXT, 500);
                }
                send(reply);
            }
        } catch (Exception e) {
            Log.d("nvcharts", e.toString());
        }
        try { server.close(); } catch (Exception e) { Log.d("nvcharts", e.toString()); }
        // A runner that was not removed by the stop path takes itself out of the shared list.
        if (!removed) CpWebServer.allsocket.remove(this);
        synchronized (CpWebRunner.class) { running--; }
    }

    /**
     * Reads up to LF and drops every CR, not only a trailing one, then decodes the bytes as UTF-8;
     * at end of stream it returns null even if some bytes of a line were already read.
     */
    private String readLine() throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = istream.read()) != '\n') {
            if (c < 0) return null;
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    /**
     * "/get/maps.x57db/a?k=1" gives query "k=1" and parts ["", "get", "maps.x57db", "a"]; the
     * limit of -1 keeps trailing empty segments, and each segment is decoded on its own, so an
     * encoded slash stays inside one part.
     */
    private CpWebData answer(String target, byte[] body) throws Exception {
        int q = target.indexOf('?');
        String query = q < 0 ? "" : target.substring(q + 1);
        String[] parts = (q < 0 ? target : target.substring(0, q)).split("/", -1);
        for (int i = 0; i < parts.length; i++)
            parts[i] = URLDecoder.decode(parts[i], "UTF-8");
        // "/" splits into ["", ""], so it routes to "" and serves index.html.
        String route = parts.length > 1 ? parts[1] : "";
        switch (route) {
            case "":
                return CpNvApp.appdata.getValue("index.html");
            case "download":
                // Needs a third segment; without one the index throws and the client gets a 500.
                CpDownload.download(parts[2]);
                return CpDownload.getStat("");
            case "dlstat":
                return CpDownload.getStat(parts.length > 2 ? parts[2] : "");
            case "track": {
                StringBuilder s = new StringBuilder("{");
                // The track is read after reopen, which also runs before every database route
                // below.
                CpNvApp.userdata.reopen();
                CpNvApp.userdata.getTrack(s, parts[2]);
                return new CpWebData(s.append('}'), CpWebData.MIME_JSON, 200);
            }
            case "nmea": {
                StringBuilder s = new StringBuilder("[");
                // Held in a local, so a change to CpNmea.nmeaThread after the null check does not
                // affect this loop.
                CpNmea reader = CpNmea.nmeaThread;
                if (reader != null)
                    for (Object l : reader.lastNmea.toArray())
                        s.append(s.length() > 1 ? "," : "").append(CpWebData.jsonEscape((String) l));
                return new CpWebData(s.append(']'), CpWebData.MIME_JSON, 200);
            }
            case "status":
                return status(query);
            case "sql":
            // These routes all fall through to the database lookup below, where parts[2] names the
            // file.
            case "insert":
            case "sdata":
            case "get":
            case "del":
                break;
            default:
                // Any other path is looked up in the app data without its leading slash:
                // "/css/a.css" gives the key "css/a.css".
                return CpNvApp.appdata.getValue(String.join("/", parts).substring(1));
        }
        // The three known names reuse the shared databases; any other name opens a database under
        // fileDir, which only this call owns and closes in the finally block.
        String file = parts[2];
        boolean own = false;
        CpDatabase db;
        if (file.equals("core.x57db"))
            db = CpNvApp.appdata;
        else if (file.equals("maps.x57db"))
            db = CpNvApp.mapdata;
        else if (file.equals("navipack.trip"))
            db = CpNvApp.userdata;
        else {
            db = new CpDatabase(CpNvApp.fileDir + file, true);
            own = true;
        }
        try {
            db.reopen();
            switch (route) {
                case "sql":
                    return db.execSql(query, body);
                case "insert":
                    return db.insertSql(body);
                case "sdata":
                    return db.sdata(parts, body);
                case "get":
                    // Strips "/get/" (5 characters), the file name and one slash:
                    // "/get/A000042.navipack/chart/name" cuts at 6 + 16 = 22 and leaves
                    // "chart/name"; a path with no key throws and gets a 500.
                    return db.getValueA(String.join("/", parts).substring(6 + file.length()), CpNvApp.mlang);
                default:
                    // Only "del" reaches this default.
                    return db.delDb(CpNvApp.fileDir + file);
            }
        } finally {
            if (own) db.close();
        }
    }

    /**
     * Saves the reader settings before applying the query so changes can be spotted afterward.
     * Pairs with no '=' and unknown names are skipped, and only values are URL-decoded; a number
     * that fails to parse throws a 500, but the pairs before it stay applied.
     */
    private CpWebData status(String query) throws Exception {
        int source = CpNvApp.nmeaSource, port = CpNvApp.nmeaPort;
        String host = CpNvApp.nmeaHost;
        for (String pair : query.split("&")) {
            int e = pair.indexOf('=');
            if (e < 0) continue;
            String name = pair.substring(0, e);
            String value = URLDecoder.decode(pair.substring(e + 1), "UTF-8");
            switch (name) {
                case "nmeaHost": CpNvApp.nmeaHost = value; break;
                case "nmeaPort": CpNvApp.nmeaPort = Integer.parseInt(value); break;
                case "nmeaSource": CpNvApp.nmeaSource = Integer.parseInt(value); break;
                case "gpsSource": CpNvApp.gpsSource = Integer.parseInt(value); break;
                case "logMode": CpNvApp.logMode = Integer.parseInt(value); break;
                case "logTime": CpNvApp.logTime = Long.parseLong(value); break;
                case "logDist": CpNvApp.logDist = Long.parseLong(value); break;
                case "anchorLat": CpNvApp.anchorLat = Double.parseDouble(value); break;
                case "anchorLon": CpNvApp.anchorLon = Double.parseDouble(value); break;
                case "anchorRad": CpNvApp.anchorRad = Long.parseLong(value); break;
                case "satMode":
                    CpNvApp.satMode = Integer.parseInt(value);
                    // Bit 0x01 from myPermissions is location; without it a permission request
                    // goes out, but setSatMode is still called with the new mode.
                    if (CpNvApp.satMode != 0 && (CpNvApp.theApp.myPermissions() & 1) == 0)
                        CpNvApp.theApp.getPermission(1);
                    CpNvApp.theService.setSatMode(CpNvApp.satMode);
                    break;
                case "anchorAlert": CpNvApp.theService.anchorAlert(Integer.parseInt(value)); break;
            }
        }
        // && binds tighter than ||: a change of source always restarts the reader, while a new
        // host or port restarts it only when a reader thread exists.
        if (source != CpNvApp.nmeaSource
                || CpNmea.nmeaThread != null && (port != CpNvApp.nmeaPort || !host.equals(CpNvApp.nmeaHost)))
            CpNmea.runNmea();
        StringBuilder s = new StringBuilder("{");
        // Numbers go in as Java prints them; strings go through jsonEscape, and a null did becomes
        // the JSON literal null.
        s.append("\"lat\":").append(CpNvApp.latY).append(",\"lon\":").append(CpNvApp.lonX)
         .append(",\"sog\":").append(CpNvApp.sog).append(",\"cog\":").append(CpNvApp.cog)
         .append(",\"hdg\":").append(CpNvApp.hdg).append(",\"rot\":").append(CpNvApp.rot)
         .append(",\"fix\":").append(CpNvApp.fix).append(",\"accuracy\":").append(CpNvApp.accuracy)
         .append(",\"navtime\":").append(CpNvApp.navtime).append(",\"loctime\":").append(CpNvApp.loctime)
         .append(",\"lastfix\":").append(CpNvApp.lastfix).append(",\"dbk\":").append(CpNvApp.dbk)
         .append(",\"dbs\":").append(CpNvApp.dbs).append(",\"dbt\":").append(CpNvApp.dbt)
         .append(",\"wspdR\":").append(CpNvApp.wspdR).append(",\"wdirR\":").append(CpNvApp.wdirR)
         .append(",\"wspdT\":").append(CpNvApp.wspdT).append(",\"wdirT\":").append(CpNvApp.wdirT)
         .append(",\"online\":").append(CpNvApp.online).append(",\"nmea\":").append(CpNmea.stat)
         .append(",\"anchorAlert\":").append(CpNvApp.anchorAlert).append(",\"proximityAlert\":").append(CpNvApp.proximityAlert)
         .append(",\"proximityName\":").append(CpWebData.jsonEscape(CpNvApp.proximityName))
         .append(",\"satMode\":").append(CpNvApp.satMode).append(",\"gpsSource\":").append(CpNvApp.gpsSource)
         .append(",\"device\":").append(CpWebData.jsonEscape(CpNvApp.device))
         .append(",\"did\":").append(CpNvApp.did == null ? "null" : CpWebData.jsonEscape(CpNvApp.did))
         .append(",\"hostversion\":").append(CpWebData.jsonEscape(CpNvApp.hostversion))
         .append(",\"appname\":").append(CpWebData.jsonEscape(CpNvApp.appname))
         .append(",\"pgkName\":").append(CpWebData.jsonEscape(CpNvApp.pgkName))
         .append(",\"quat\":[");
        for (int i = 0; i < CpNvApp.rotationData.length; i++)
            s.append(i > 0 ? "," : "").append(CpNvApp.rotationData[i]);
        s.append("],\"ais\":[");
        // The pending AIS text is copied and cleared under the lock, so each entry appears in
        // exactly one status reply; two clients that poll split the entries between them.
        CpNvApp.lck.lock();
        s.append(CpNvApp.aisEntry);
        CpNvApp.aisEntry.setLength(0);
        CpNvApp.lck.unlock();
        return new CpWebData(s.append("]}"), CpWebData.MIME_JSON, 200);
    }

    /**
     * Only 200 and 404 get their own reason phrase; every other code is sent as "Error". Only the
     * first len bytes of data are written, and a gzip header is added when pack is 1. Each reply
     * is flushed so a keep-alive client gets it at once.
     */
    private void send(CpWebData reply) throws Exception {
        String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : reply.status == 404 ? " Not Found" : " Error")
                + "\r\nContent-Type: " + mime(reply.mimeType)
                + "\r\nContent-Length: " + reply.len
                + (reply.pack == 1 ? "\r\nContent-Encoding: gzip" : "")
                + "\r\nConnection: keep-alive\r\n\r\n";
        ostream.write(head.getBytes(CpNvApp.UTF8_CHARSET));
        ostream.write(reply.data, 0, reply.len);
        ostream.flush();
    }

    /**
     * MIME_HTML_AUTO and MIME_HTML_NOCHARSET both send text/html with no charset; an unknown type
     * falls back to application/octet-stream.
     */
    static String mime(int type) {
        switch (type) {
            case CpWebData.MIME_HTML: return "text/html; charset=utf-8";
            case CpWebData.MIME_HTML_AUTO:
            case CpWebData.MIME_HTML_NOCHARSET: return "text/html";
            case CpWebData.MIME_CSS: return "text/css";
            case CpWebData.MIME_JS: return "application/javascript";
            case CpWebData.MIME_TXT: return "text/plain; charset=utf-8";
            case CpWebData.MIME_JSON: return "application/json";
            case CpWebData.MIME_PNG: return "image/png";
            case CpWebData.MIME_JPEG: return "image/jpeg";
            case CpWebData.MIME_GIF: return "image/gif";
            case CpWebData.MIME_SVG: return "image/svg+xml";
            case CpWebData.MIME_MP3: return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }
}
