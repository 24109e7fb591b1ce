/*
 * Holds the app's shared state as static fields that several threads and classes read and write,
 * including download progress, position, depth, wind, alarms, the open databases and the local
 * server's host name. It also provides helpers for UTF-8 conversion, planar projection,
 * great-circle distance, bearing and MD5 hex digests.
 */
package com.brisazo.nvcharts;

import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CpNvApp {

    public static String alang;
    public static String mlang;
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    static String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }
    static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }
    public static boolean running;
    public static CpDatabase appdata;
    public static CpDatabase userdata;
    public static CpDatabase mapdata;
    public static String pgkName;
    public static String nmeaHost = "";
    public static int    nmeaPort;
    public static String fileDir;
    /**
     * These fields hold the progress of the current pack download. The CpDownload thread writes
     * them and its getStat() reads them; state 1 means requested, 2 running, 3 cancel requested
     * and 0 idle or finished.
     */
    public static int    downLoadingID;
    public static int    downLoadingBytes;
    public static int    downLoadingState;
    public static int    downLoadingError;
    public static String downLoadString;
    public static CpBgService theService;
    public static MainActivity theApp;
    public static int gpsSource;
    public static int gpsIntern;
    public static int nmeaSource;
    public static int logMode;
    public static long logTime;
    public static long logDist;
    public static long lastLog;
    public static long loctime;
    public static long navtime;
    public static long aisuserid;
    public static long appuserid;
    public static int satMode = 888;
    public static long lastfix;
    public static long lastdpt;
    public static long lasthdg;
    public static long lastrot;
    public static long lastdbk;
    public static long lastdbs;
    public static long lastdbt;
    public static long lastmwv;

    public static String appname;
    public static String appvers;
    public static double lonX;
    public static double latY;
    public static double rot = -1280.0;
    public static double hdg = 511.0;
    public static double sog;
    public static double cog = 360.0;

    public static double dbk;
    public static double dbs;
    public static double dbt;

    public static double compass;
    public static int proximityAlert;
    public static String proximityName = "";
    public static int anchorAlert = 2;
    public static double anchorLat;
    public static double anchorLon;
    public static long anchorRad;
    public static int lastProximityAlert;

    public static double wspdR;
    public static double wdirR;
    public static double wspdT;
    public static double wdirT;

    public static FileWriter nmealog;
    public static float cpuTemp[];
    public static float accuracy;
    public static int fix;
    public static String afterStartUp;
    public static int online;
    public static long memExtern;
    public static long memIntern;

    public static String device;
    public static String config;
    public static String did;

    public static double lastLonX;
    public static double lastLatY;
    public static StringBuilder aisEntry = new StringBuilder();

    public static String hostname;
    public static String hostversion;
    // Base address of the chart server that packs are downloaded from.
    public static String chartServer = "https://app.seacharts.example";

    public static float[] rotationData   = new float[4];
    public static float[] mAccelerometer;

    public static int saveTop = 0;
    public static int saveBottom = 0;

    public static Lock lck = new ReentrantLock();
    public static boolean isForeground = true;

    /**
     * Returns a Mercator-style y with its origin at the north end, growing southward. At latitude
     * 0, tan 0 + 1/cos 0 = 1 and log 1 = 0, so y = 0.5 × 40030178 = 20015089; northern latitudes
     * give smaller values.
     */
    static double lat2y (double aLat)
    {
        return (1.0 - Math.log(Math.tan(aLat * Math.PI/180.0) + 1.0 / Math.cos(aLat * Math.PI/180.0))/Math.PI) / 2.0 *  (40030178.0);
    }

    /**
     * Maps longitude linearly onto the same scale: -180 gives 0, 0 gives 20015089 and 180 gives
     * 40030178.
     */
    static double lon2x (double aLon)
    {
        return ((aLon+180.0)/360.0) * (40030178.0);
    }

    /**
     * Uses the spherical law of cosines: the central angle in radians times 6371000.8. Two equator
     * points one degree apart give an angle of 0.0174533, so the result is about 111195.
     */
    static double geoDist (double Long1, double Lat1, double Long2, double Lat2)
    {
        return 6371000.8 * Math.acos (Math.sin (Lat1*Math.PI/180.0) * Math.sin (Lat2*Math.PI/180.0)
                            + Math.cos (Lat1*Math.PI/180.0) * Math.cos (Lat2*Math.PI/180.0)
                            * Math.cos ((Long1*Math.PI/180.0) - (Long2*Math.PI/180.0)));
    }
    /**
     * Gives the bearing in radians on the projected plane. Because y grows southward, y1 - y2 is
     * positive toward the north, so due north gives 0, due east π/2 and due west -π/2.
     */
    static double geoHDG(double lon1,double lat1,double lon2,double lat2)
    {
        double x1 = lon2x(lon1);
        double x2 = lon2x(lon2);
        double y1 = lat2y(lat1);
        double y2 = lat2y(lat2);
        return (Math.atan2(x2 - x1, y1 - y2));
    }

    /**
     * Returns the lower-case hex MD5 of the string's bytes in the platform default charset. Each
     * byte is padded to two digits (0x0a becomes "0a"), giving 32 characters; if MD5 is
     * unavailable, the stack trace is printed and an empty string is returned.
     */
    public static final String md5(String s)
    {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            byte[] h = m.digest();
            StringBuilder hs = new StringBuilder();
            for (byte b : h) {
                String a = Integer.toHexString(b & 0xFF);
                while (a.length() < 2) a = "0" + a;
                hs.append(a);
            }
            return hs.toString();
        }
         catch
         (NoSuchAlgorithmException e) {e.printStackTrace();}

         return "";
    }
}
