/*
 * Reads NMEA 0183 and AIS lines from a Bluetooth serial link, a UDP port or a TCP server on a
 * background thread and turns them into navigation values in static fields of CpNvApp. runNmea
 * creates, reconfigures or stops the single static thread, and its run loop picks a reader from
 * nmea_host and restarts it after each disconnect. Each reader hands lines to ProcessNmea, which
 * logs and checksums them and sends $ sentences to proc_nmea and ! sentences to proc_ais.
 * proc_nmea updates position, motion, heading, depth and wind, and proc_ais appends JSON objects
 * to CpNvApp.aisEntry under CpNvApp.lck. The static stat reports link state.
 */
package com.brisazo.nvcharts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.aisparser.Message1;
import com.aisparser.Message18;
import com.aisparser.Message19;
import com.aisparser.Message21;
import com.aisparser.Message24;
import com.aisparser.Message4;
import com.aisparser.Message5;
import com.aisparser.Message9;
import com.aisparser.Nmea;
import com.aisparser.Vdm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class CpNmea extends Thread {
    static final double RAD2DEG = (180.0d / Math.PI);
    static final double DEG2RAD = (Math.PI / 180.0);
    /**
     * Scale of the Mercator grid: toMerc and pos2merc map longitude -180..180 to X from 0 up to
     * this value, so longitude 0 gives X = 20015089.
     */
    static final double MERC_SPHERE_BASE = 40030178.6185893945634;
    /**
     * Serial Port Profile service UUID used to open an RFCOMM socket to each bonded Bluetooth
     * device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Link state shared with the rest of the app: 0 idle or stopped, -1 connecting or waiting for
     * data, 1 after a line passed the checksum, -2 after a failed TCP connection.
     */
    static int stat = 0;
    /**
     * The reader thread started by runNmea, or null after stopNmea.
     */
    static CpNmea nmeaThread = null;

    /**
     * Gathers the parts of multi-sentence AIS messages; proc_ais runs only after add returns 0,
     * and reads the assembled payload through msgid and sixbit.
     */
    Vdm vdm_message = new Vdm();
    /**
     * Used here only to verify the checksum and find the start character of each incoming line.
     */
    Nmea nmea_message = new Nmea();

    String nmea_host = null;
    int nmea_port = 0;
    int nmea_source = 0;
    /**
     * Cleared to make the current reader return; run sets it again at the start of each pass when
     * the source is 1.
     */
    boolean forEver = true;
    /**
     * Set by setUp so that run makes another pass with the new settings after the stopped reader
     * returns, even though forEver was cleared.
     */
    boolean restart = true;
    /**
     * Becomes true at the first HDT sentence; from then on HDG sentences are ignored, so a true
     * heading wins over a magnetic one.
     */
    boolean hdt = false;
    /**
     * Keeps the enable-Bluetooth request to one per thread; later passes just return while the
     * adapter stays off.
     */
    boolean asked = false;

    /**
     * UTC seconds from the last AIS type 4 base-station report, added to every AIS JSON object; 0
     * until one arrives.
     */
    long aistime = 0;

    /**
     * Scratch position reused by proc_ais for each message; pos2merc or toMerc overwrite it before
     * X and Y are read.
     */
    CpXY position = new CpXY();
    /**
     * Set by the first valid RMC; after that GLL, VTG and VHW no longer change position, speed or
     * course.
     */
    boolean rmc = false;
    /**
     * Set by the first VTG; after that VHW sentences are ignored.
     */
    boolean vtg = false;
    /**
     * Set by the first MWV carrying true wind; from then on relative MWV sentences no longer
     * compute true wind from speed over ground.
     */
    boolean mwv = false;

    /**
     * The last 100 lines as received, newest at index 0; pop removes the last element, which is
     * the oldest.
     */
    Stack<String> lastNmea;

    /**
     * Starts with forEver set; the connection settings stay empty until setUp is called.
     */
    CpNmea() {
        stat = 0;
        forEver = true;
        lastNmea = new Stack();
    }

    /**
     * Returns false and changes nothing when host, port and source all match the current ones;
     * otherwise stores them and sets restart. host must not be null, since equals is called on it.
     */
    boolean setUp(String host, int port, int source) {
        if (host.equals(nmea_host) && nmea_port == port && nmea_source == source) {
            return false;
        }
        nmea_host = host;
        nmea_port = port;
        nmea_source = source;
        restart = true;
        return true;
    }

    /**
     * Reconciles the thread with CpNvApp.nmeaHost, nmeaPort and nmeaSource. Source 0 with a
     * running thread stops it. With no thread one is created and started, even for source 0, in
     * which case run ends on its first pass. Otherwise setUp runs inside the condition, and only
     * changed settings clear forEver and interrupt the thread, so its reader returns and run loops
     * again through restart.
     */
    static void runNmea() {
        if (nmeaThread != null && CpNvApp.nmeaSource == 0) {
            nmeaThread.forEver = false;
            stopNmea();
        } else if (nmeaThread == null) {
            nmeaThread = new CpNmea();
            nmeaThread.setUp(CpNvApp.nmeaHost, CpNvApp.nmeaPort, CpNvApp.nmeaSource);
            nmeaThread.start();
        } else if (nmeaThread.setUp(CpNvApp.nmeaHost, CpNvApp.nmeaPort, CpNvApp.nmeaSource)) {
            nmeaThread.forEver = false;
            nmeaThread.interrupt();
        }
    }

    /**
     * Clears forEver, empties the history and interrupts the thread, which ends once its reader
     * returns; the static reference is dropped at once, so a later runNmea starts a new thread.
     */
    static void stopNmea() {
        stat = 0;
        if (nmeaThread != null) {
            nmeaThread.forEver = false;
            nmeaThread.lastNmea.clear();
            nmeaThread.interrupt();
            nmeaThread = null;
        }
        Log.d("nvcharts", "nmea stopped");
    }

    /**
     * Connects with a 10 s timeout and reads lines with a 3 s read timeout. A failed connect or
     * setup sets stat to -2 and waits 1 s before returning, so run does not retry in a tight loop;
     * an InterruptedException from that wait goes up to run.
     */
    void readTcp()
    throws InterruptedException
    {
        String line = null;
        Socket sock = new Socket();
        try {
            // stat stays 0 while connecting and becomes -1 once the stream is open.
            stat = 0;
            sock.connect(new InetSocketAddress(nmea_host, nmea_port), 10000);
            BufferedReader stin = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            sock.setSoTimeout(3000);
            stat = -1;
            do {
                try {
                    // After a read timeout, line keeps its previous value rather than null, so the
                    // loop keeps waiting. It ends at end of stream, on any other read error or when
                    // forEver is cleared.
                    line = stin.readLine();
                    // Any line that passes the checksum sets stat to 1, even if its sentence type
                    // is not decoded.
                    if (ProcessNmea(line)) {
                        stat = 1;
                    }
                } catch (Exception e) {
                    Log.e("nvcharts", "TCP:"+e);
                    // Each 3 s without data drops stat from 1 to -1, so the status shows a silent
                    // link.
                    stat = -1;
                    if (!(e instanceof SocketTimeoutException))
                        line = null;
                }
            } while (forEver && line != null);
            // Reached at end of stream or when forEver was cleared; run reconnects after a 1 s
            // pause.
            stat = 0;
            stin.close();
            sock.close();
        } catch (Exception e) {
            Log.e("nvcharts", "TCP:"+e);
            try { sock.close(); } catch (Exception ee) {}
            stat = -2;
            Thread.sleep(1000);
        }
    }

    /**
     * Binds to nmea_port on all local addresses with broadcast enabled and no receive timeout, so
     * forEver is checked only after each datagram arrives. Any error, including the socket
     * closing, ends the method, and run rebinds after 1 s.
     */
    void readUdp() {
        DatagramSocket sock = null;
        try {
            stat = -1;
            sock = new DatagramSocket(nmea_port);
            sock.setBroadcast(true);
            String buff = "";
            int len = 65000;
            byte[] msg = new byte[len];
            DatagramPacket msg_packet = new DatagramPacket(msg, msg.length);

            while (forEver) {
                sock.receive(msg_packet);
                len = msg_packet.getLength();            
                if (len > 0) {
                    // A datagram may hold several lines or part of one; text after the last
                    // newline stays in buff and is completed by the next datagram. Bytes decode
                    // with the platform default charset.
                    buff += new String(msg_packet.getData(), 0, len);
                    int eos;
                    do {
                        eos = buff.indexOf('\n');
                        if (eos >= 0) {
                            // The line may still end with a carriage return; ProcessNmea strips
                            // trailing whitespace.
                            String line = buff.substring(0, eos);
                            if(ProcessNmea(line)) {
                               stat = 1;
                            } else {
                                // Only lines failing the checksum reach this log, since line is
                                // never null here.
                                Log.e("nvcharts", "UDP:"+line);
                            }
                            buff = buff.substring(eos+1);
                        }
                    } while (eos >= 0);
                    // Leftover text longer than the 65000-byte buffer, a long run with no newline,
                    // is discarded so buff cannot grow without bound.
                    if (buff.length() > msg.length) {
                        Log.e("nvcharts", "UDP: line too long");
                        buff = "";
                    }
                } else {
                    Log.e("nvcharts", "UDP: null");
                }
            }
            stat = 0;
            sock.close();
        } catch (Exception e) {
            Log.e("nvcharts", "UDP:"+e);
            if (sock != null) sock.close();
        }
    }


    /**
     * Tries each bonded device in turn, reading lines from each that accepts an SPP connection
     * until its stream ends, it sends too many bad lines, a read fails or forEver is cleared.
     * Returns 0 with stat 0 when permission is missing, there is no adapter or it is off, and 1
     * otherwise; run ignores the value.
     */
    int blueTooth() {
        // On Android 12 and later, bit 0x10 of myPermissions must be set; otherwise permission 16
        // is requested and the pass ends, to be retried after run's 1 s pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ((CpNvApp.theApp.myPermissions() & 0x10) == 0) {
                CpNvApp.theApp.getPermission(16);
                stat = 0;
                return 0;
            }
        }

        BluetoothAdapter bta = ((BluetoothManager) CpNvApp.theApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bta == null) {
            stat = 0;
            return 0;
        }
        if (!bta.isEnabled()) {
            if (!asked) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                CpNvApp.theApp.startActivityForResult(enableBtIntent, 1);
                asked = true;
            }
            stat = 0;
            return 0;
        }

        Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
        if (pairedDevices.size() > 0) {
            BluetoothSocket btsock = null;
            // A device that fails to connect or read is logged and the loop moves on to the next
            // one.
            for (BluetoothDevice device : pairedDevices) {
                Log.d("nvcharts", String.valueOf(device.getName()));
                Log.d("nvcharts", String.valueOf(device.getUuids()));
                try {
                    stat = -1;
                    btsock = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    btsock.connect();
                    InputStreamReader ins = new InputStreamReader(btsock.getInputStream());
                    BufferedReader stin = new BufferedReader(ins);

                    // keep reading; give up on this device after 5 bad lines in a row
                    int x = 0;
                    // Example: four bad lines raise x to 8 and one good line resets it to 0, so
                    // only an unbroken run of five bad lines gets x to 10.
                    while (x < 10 && forEver) {
                        String line = stin.readLine();
                        if (line == null)
                            break;
                        if (ProcessNmea(line)) {
                            stat = 1;
                            x = 0;
                        } else {
                            x += 2;
                        }
                    }
                    stat = 0;
                    btsock.close();
                } catch (Exception e) {
                    Log.e("nvcharts", "BLU" + e);
                    try {
                        btsock.close();
                    } catch (Exception ee) {
                    }
                }
            }
            return 1;
        }
        return 1;
    }


    /**
     * Each pass clears restart. For source 1 it runs the reader chosen by nmea_host until it
     * returns, clears the history and pauses 1 s; any other source clears forEver so the loop
     * ends. Exceptions, including an interrupt from runNmea or stopNmea during a sleep, are logged
     * and the loop condition is checked again.
     */
    @Override
    public void run() {
        while (forEver || restart) {
            try {
                restart = false;
                if (nmea_source == 1) {
                    // Set again here because runNmea clears it to stop the old reader when
                    // settings change.
                    forEver = true;
                    Log.e("nvcharts", "CpNmea.run: " + nmea_host);
                    // The host string doubles as the transport selector; for UDP only nmea_port is
                    // used.
                    if (nmea_host.equals("0.0.0.5")) {
                        blueTooth(); // bluetooth
                    } else if (nmea_host.equals("0.0.0.0")) {
                        readUdp();  // UDP
                    } else {
                        readTcp(); // TCP
                    }
                    lastNmea.clear();
                    Thread.sleep(1000);
                } else {
                    forEver = false;
                }
                // Each pass end sets fix to 0 and stat to 0, whatever the reader did.
                CpNvApp.fix = 0;
                stat = 0;
                Log.e("nvcharts", "CpNmea.run: end");
            } catch(Exception ex) {
                Log.e("nvcharts", "CpNmea.run: "+ex);
                stat = 0;
            }

        }
        Log.e("nvcharts", "CpNmea.run: term");
        stat = 0;
    }


    /**
     * Returns str cut after its last non-whitespace character, so a line ending in a carriage
     * return and newline loses both. null is returned as is, and a string made only of whitespace
     * is also returned unchanged.
     */
    public static String trimTrailing(String str) {
        if(str != null) {
            for(int i = str.length()-1; i >= 0; i--){
                if(!Character.isWhitespace(str.charAt(i))){
                    return str.substring(0,i+1);
                }
            }
        }
        return str;
    }

    /**
     * Returns false only for null or a line failing the checksum, and true for every other line,
     * even if decoding throws or its type is not handled. Every non-null line is timestamped into
     * CpNvApp.loctime, kept in the history and written to CpNvApp.nmealog before the checksum
     * check, so rejected lines are logged too.
     */
    boolean ProcessNmea(String sentence) {
        if (sentence == null) return false;

        // proc_nmea compares the heading, rate-of-turn and depth timestamps against this value to
        // expire them.
        CpNvApp.loctime = (new Date().getTime())/1000;

        sentence = trimTrailing(sentence);
        lastNmea.add(0, sentence);
        if (lastNmea.size() > 100)
            lastNmea.pop();

        try {
            // A failing log write is only reported, so it does not stop decoding.
            CpNvApp.nmealog.append(sentence).append('\n').flush();
        } catch (Exception ex) {
            Log.d("nvcharts", ex.toString());
        }
        try {

            nmea_message.init(sentence);
            if (nmea_message.checkChecksum() != 0)
                return false;

            // Drops any characters before the start character, so the first character tells an AIS
            // ! sentence from a $ sentence.
            sentence = sentence.substring(nmea_message.find_start()).trim();

            if (sentence.charAt(0) == '!') {
                // Multi-part AIS messages are decoded only once their last part has been added.
                if (vdm_message.add(sentence) == 0) {
                    proc_ais(sentence);
                }
            } else if (sentence.charAt(0) == '$') {
                    proc_nmea(sentence);
            }
        } catch (Exception ex) {
            Log.d("nvcharts", ex.toString());
        }
        return true;
    }

    /**
     * AIS coordinates arrive as 1/600000 of a degree; splitting off whole degrees first gives the
     * same value as dividing by 600000, so lat 30000000 gives 50.0. X grows eastward from
     * longitude -180 and Y grows southward, with the equator at Y = MERC_SPHERE_BASE / 2 =
     * 20015089.
     */
    void pos2merc(long lat, long lon, CpXY pos) {

        pos.lat = (int)(lat / 600000);
        pos.lat = pos.lat + (lat - pos.lat * 600000.0) / 600000.0;
        pos.lon = (int)(lon / 600000);
        pos.lon = pos.lon + (lon - pos.lon * 600000.0) / 600000.0;
        pos.X = (int)((pos.lon + 180.0) / 360 * MERC_SPHERE_BASE);
        // Spherical Mercator: ln(tan φ + sec φ) is 0 at the equator and grows toward the north
        // pole, so northern latitudes give Y below the midpoint.
        pos.Y = (int)((1.0 - (Math.log(Math.tan((pos.lat * Math.PI) / 180) + 1 / Math.cos((pos.lat * Math.PI) / 180))) / Math.PI) / 2.0 * MERC_SPHERE_BASE);
    }

    /**
     * Same projection as pos2merc for coordinates already in decimal degrees, used to put the own
     * ship at the GPS position.
     */
    void toMerc(double lat, double lon, CpXY pos) {
        pos.lon = lon;
        pos.lat = lat;
        pos.X = (int)((pos.lon + 180.0) / 360 * MERC_SPHERE_BASE);
        pos.Y = (int)((1.0 - (Math.log(Math.tan((pos.lat * Math.PI) / 180) + 1 / Math.cos((pos.lat * Math.PI) / 180))) / Math.PI) / 2.0 * MERC_SPHERE_BASE);

    }

    /**
     * AIS text fields are padded with '@'; these become spaces and are trimmed, so "ALPHA@@@@"
     * becomes "ALPHA".
     */
    String nmeaEscStr(String in) {
        return in.replace('@', ' ').trim();
    }

    /**
     * Converts NMEA ddmm.mmmm latitude to signed degrees: dividing by 100 leaves minutes/100 as
     * the fraction, and ×1.6667 turns that into degrees. Example: "4807.038","N" gives 48.07038,
     * then 48 + 0.07038×1.6667 = 48.1173; "S" negates it. An empty field throws
     * NumberFormatException, caught in proc_nmea.
     */
    double gps2floatY(String val, String sign) {
        double x, y;

        x = Double.parseDouble(val)/100.0;
        y = Math.floor(x) + ((x - Math.floor(x)) * 1.66666666667);
        return y * ((sign.contentEquals("S")) ? -1 : 1);
    }

    /**
     * Same conversion for dddmm.mmmm longitude, negated for "W"; "01131.000","E" gives 11 +
     * 0.31×1.6667 = 11.5167.
     */
    double gps2floatX(String val, String sign) {
        double x, y;

        x = Double.parseDouble(val)/100.0;
        y = Math.floor(x) + ((x - Math.floor(x)) * 1.66666666667);
        return y * ((sign.contentEquals("W")) ? -1 : 1);
    }

    /**
     * Builds UTC epoch seconds from hhmmss time and ddmmyy date, taking the year as 2000 + yy and
     * ignoring fractions of a second. The Calendar keeps the current milliseconds, which the
     * division by 1000 drops. A missing or short field returns 0.
     */
    long gpsTime(String gpstime, String gpsdate) {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.set(Integer.parseInt(gpsdate.substring(4, 6)) + 2000, Integer.parseInt(gpsdate.substring(2, 4)) - 1,  // mnt 0 based
                    Integer.parseInt(gpsdate.substring(0, 2)),
                    Integer.parseInt(gpstime.substring(0, 2)), Integer.parseInt(gpstime.substring(2, 4)),
                    Integer.parseInt(gpstime.substring(4, 6)));
            return cal.getTimeInMillis() / 1000;
        } catch (Exception ex) {
            Log.d("nvcharts", ex.toString());
        }
        return 0;
    }

    /**
     * Fields are split on commas, with the checksum still attached to the last field, and the type
     * is matched by suffix so any talker ID is accepted. Position and heading sentences apply only
     * when CpNvApp.gpsSource is 1; depth and wind apply for any source. The early returns below
     * skip the expiry checks at the end.
     */
    void proc_nmea(String sentence) {
        String strs[] = sentence.split(",");
        long loctime = (new Date().getTime())/1000;

        try {
            // Speeds are knots turned into m/s (×0.514444); an empty speed becomes -1 and an empty
            // course 720, both outside the real ranges.
            if (strs[0].endsWith("RMC") && strs.length >= 11 && CpNvApp.gpsSource == 1) {

                // Any status other than A drops the fix and leaves the previous position in place.
                if (!strs[2].contentEquals("A")) {
                    CpNvApp.fix = 0;
                    return;
                }

                CpNvApp.latY = gps2floatY(strs[3], strs[4]);
                CpNvApp.lonX = gps2floatX(strs[5], strs[6]);
                CpNvApp.sog = (strs[7].isEmpty())? -1 : Double.parseDouble(strs[7]) * 0.514444; // to m/s
                CpNvApp.cog = (strs[8].isEmpty())? 720 : Double.parseDouble(strs[8]);
                CpNvApp.navtime = gpsTime(strs[1], strs[9]);
                CpNvApp.lastfix = loctime;

                CpNvApp.userdata.recordTrack();

                // Only raises fix from 0 to 1, so a value already set by GGA is kept.
                if (CpNvApp.fix == 0)
                    CpNvApp.fix = 1;

                rmc = true;

            } else if (strs[0].endsWith("GLL") && strs.length >= 5 && CpNvApp.gpsSource == 1 && !rmc) {

                // GLL carries no date, so navtime takes the local clock.
                CpNvApp.latY = gps2floatY(strs[1], strs[2]);
                CpNvApp.lonX = gps2floatX(strs[3], strs[4]);
                CpNvApp.navtime = loctime;
                CpNvApp.lastfix = loctime;

                CpNvApp.userdata.recordTrack();

                if (CpNvApp.fix == 0)
                    CpNvApp.fix = 1;

            } else if (strs[0].endsWith("VTG") && strs.length >= 5 && CpNvApp.gpsSource == 1 && !rmc) {

                // VTG field 5 is speed in knots and field 1 the true course.
                CpNvApp.sog = (strs[5].isEmpty())? -1 : Double.parseDouble(strs[5]) * 0.514444; // to m/s
                CpNvApp.cog = (strs[1].isEmpty())? 720 : Double.parseDouble(strs[1]);
                vtg = true;

            } else if (strs[0].endsWith("VHW") && strs.length >= 5 && CpNvApp.gpsSource == 1 && !rmc && !vtg) {

                // VHW fields 1 and 5 serve as course and speed only until an RMC or VTG is seen.
                CpNvApp.sog = (strs[5].isEmpty())? -1 : Double.parseDouble(strs[5]) * 0.514444; // to m/s
                CpNvApp.cog = (strs[1].isEmpty())? 720 : Double.parseDouble(strs[1]);

            } else if (strs[0].endsWith("GGA") && strs.length >= 15 && CpNvApp.gpsSource == 1) {

                // Quality 0 means no fix; any other value stores field 7 in fix and field 8 in
                // accuracy.
                if (strs[6].contentEquals("0")) {
                    CpNvApp.fix = 0;
                    return;
                }

                CpNvApp.fix = Integer.parseInt(strs[7], 10);
                CpNvApp.accuracy = Float.parseFloat(strs[8]);

            } else if (strs[0].endsWith("HDG") && strs.length > 3 && CpNvApp.gpsSource == 1 && !hdt) {

                // Without the variation direction the sentence is ignored. Heading is the sensor
                // value plus deviation and variation, each added for E and subtracted for W: 100
                // with 2 E and 3 W gives 99.
                if (strs[5].contentEquals(""))
                    return;

                CpNvApp.hdg = Double.parseDouble(strs[1]);
                if (strs[3].contentEquals("E")) {
                    CpNvApp.hdg += Double.parseDouble(strs[2]);
                }
                if (strs[3].contentEquals("W")) {
                    CpNvApp.hdg -= Double.parseDouble(strs[2]);
                }
                if (strs[5].startsWith("E")) {
                    CpNvApp.hdg += Double.parseDouble(strs[4]);
                }
                if (strs[5].startsWith("W")) {
                    CpNvApp.hdg -= Double.parseDouble(strs[4]);
                }

                CpNvApp.lasthdg = loctime;

            } else if (strs[0].endsWith("HDT") && strs.length > 2 && CpNvApp.gpsSource == 1) {

                CpNvApp.hdg = Double.parseDouble(strs[1]);
                CpNvApp.lasthdg = loctime;
                hdt = true;

            } else if (strs[0].endsWith("ROT") && strs.length > 2 && CpNvApp.gpsSource == 1) {

                CpNvApp.rot = Double.parseDouble(strs[1]);
                CpNvApp.lastrot = loctime;

            } else if (strs[0].endsWith("DPT") && strs.length > 2) {

                // A negative DPT offset gives depth below keel and a positive one gives depth
                // below surface. Each is used only while no DBK or DBS sentence has been received.
                // In the older form the offset is the last field and carries the checksum.
                double offset = Double.parseDouble(strs[2].split("\\*")[0]);
                if (offset < 0.0) {
                    if (CpNvApp.lastdbk == 0) {
                        CpNvApp.dbk = Double.parseDouble(strs[1]) + offset;
                    }
                } else if (CpNvApp.lastdbs == 0) {
                    CpNvApp.dbs = Double.parseDouble(strs[1]) + offset;
                }

                CpNvApp.lastdpt = loctime;

            } else if (strs[0].endsWith("DBT") && strs.length > 3 && Double.parseDouble(strs[3]) > 0.0) {

                // DBT field 3 is metres; zero or negative readings are ignored and keep the last
                // depth.
                CpNvApp.dbt = Double.parseDouble(strs[3]);
                CpNvApp.lastdbt = loctime;

            } else if (strs[0].endsWith("DBK") && strs.length > 3 && Double.parseDouble(strs[3]) > 0.0) {

                CpNvApp.dbk = Double.parseDouble(strs[3]);
                CpNvApp.lastdbk = loctime;

            } else if (strs[0].endsWith("DBS") && strs.length > 3) {

                // Unlike DBT and DBK, a zero DBS reading is accepted.
                CpNvApp.dbs = Double.parseDouble(strs[3]);
                CpNvApp.lastdbs = loctime;

            } else if (strs[0].endsWith("MWV") && strs.length > 3) {

                // Field 2 R is relative wind and anything else true wind. Field 4 gives the unit:
                // K km/h (×0.2777775), N knots (×0.514444) or M m/s, so 20 km/h stores 5.55555.
                // Any other unit letter leaves the previous speed.
                if (strs[2].charAt(0) == 'R') {

                    CpNvApp.wdirR = Double.parseDouble(strs[1]);

                    if (strs[4].charAt(0) == 'K')
                        CpNvApp.wspdR = Double.parseDouble(strs[3]) * 0.2777775;
                    if (strs[4].charAt(0) == 'N')
                        CpNvApp.wspdR = Double.parseDouble(strs[3]) * 0.514444;
                    if (strs[4].charAt(0) == 'M')
                        CpNvApp.wspdR = Double.parseDouble(strs[3]);

                } else {
                    CpNvApp.wdirT = Double.parseDouble(strs[1]);

                    if (strs[4].charAt(0) == 'K')
                        CpNvApp.wspdT = Double.parseDouble(strs[3]) * 0.2777775;
                    if (strs[4].charAt(0) == 'N')
                        CpNvApp.wspdT = Double.parseDouble(strs[3]) * 0.514444;
                    if (strs[4].charAt(0) == 'M')
                        CpNvApp.wspdT = Double.parseDouble(strs[3]);

                    mwv = true;
                }

                CpNvApp.lastmwv = loctime;

                // True wind from relative wind and speed over ground by the law of cosines: z =
                // √(x² + y² − 2xy·cos θ), angle = acos((y·cos θ − x)/z), mirrored when θ > 180.
                // Example: sog 5, relative 10 at 90° gives z = 11.18 and acos(−0.447) = 116.6°.
                // Below 0.1 m/s, including the -1 of an unknown speed, relative wind is copied as
                // true.
                if (!mwv) {
                    if (CpNvApp.sog > 0.1) {
                        double x = CpNvApp.sog;
                        double y = CpNvApp.wspdR;

                        double z = (x * x) + (y * y) - (2.0 * x * y * Math.cos(CpNvApp.wdirR * DEG2RAD));

                        z = Math.sqrt(z);

                        double cng = (y * Math.cos(CpNvApp.wdirR * DEG2RAD)) - x;

                        cng = cng / z;

                        double ang = Math.acos(cng) * RAD2DEG;

                        ang = ang * ((CpNvApp.wdirR > 180.0) ? -1 : 1);

                        if (ang < 0) {
                            ang += 360.0;
                        }

                        if (ang > 360.0) {
                            ang = ang - 360.0;
                        }


                        CpNvApp.wspdT = z;
                        CpNvApp.wdirT = ang;

                    } else {
                        CpNvApp.wspdT = CpNvApp.wspdR;
                        CpNvApp.wdirT = CpNvApp.wdirR;
                    }

                }
            }

            // Values more than 60 s older than the time ProcessNmea recorded expire: heading
            // becomes 511, the same no-heading value proc_ais starts from, and rate of turn 0. A
            // zero timestamp means never received, so nothing is cleared.
            if (CpNvApp.lasthdg > 0 && CpNvApp.lasthdg + 60 < CpNvApp.loctime) {
                CpNvApp.hdg = 511;
            }

            if (CpNvApp.lastrot > 0 && CpNvApp.lastrot + 60 < CpNvApp.loctime) {
                CpNvApp.rot = 0.0;
            }

            // Only the values that DPT set, while no DBK or DBS came, are cleared with it.
            if (CpNvApp.lastdpt > 0 && CpNvApp.lastdpt + 60 < CpNvApp.loctime) {
                if (CpNvApp.lastdbk == 0) {
                    CpNvApp.dbk = 0;
                }
                if (CpNvApp.lastdbs == 0) {
                    CpNvApp.dbs = 0;
                }
                CpNvApp.lastdpt = 0;
            }

            if (CpNvApp.lastdbs > 0 && CpNvApp.lastdbs + 60 < CpNvApp.loctime) {
                CpNvApp.dbs = 0.0;
            }

            if (CpNvApp.lastdbk > 0 && CpNvApp.lastdbk + 60 < CpNvApp.loctime) {
                CpNvApp.dbk = 0.0;
            }

            if (CpNvApp.lastdbt > 0 && CpNvApp.lastdbt + 60 < CpNvApp.loctime) {
                CpNvApp.dbt = 0.0;
            }

            // Wind has no zero check, so all four wind values stay 0 until an MWV arrives and are
            // zeroed again after 60 s without one; this uses the local loctime taken at method
            // entry.
            if (CpNvApp.lastmwv + 60 < loctime) {
                CpNvApp.wspdR = CpNvApp.wdirR = CpNvApp.wspdT = CpNvApp.wdirT = 0.0;
            }


        } catch (Exception ex) {
            Log.d("nvcharts", sentence+" "+ex);
        }
    }

    /**
     * Decodes the assembled AIS payload by message type into a JSON object with userid, msgid and
     * aistime plus type-specific fields, with positions as Mercator X and Y. Types not listed
     * leave the object empty, so nothing is appended.
     */
    void proc_ais(String sentence) {

        int msgtype = vdm_message.msgid();

        Log.d("ais", sentence);

        double sog = 0;
        double cog = 0;
        double hdg = 511;
        double rot = 0;
        JSONObject json = new JSONObject();
        try {
            switch (msgtype) {

                case 1:   // class A
                case 2:   // class A
                case 3:   // class A
                    Message1 msg1 = new Message1();
                    msg1.parse(vdm_message.sixbit());
                    pos2merc(msg1.latitude(), msg1.longitude(), position);
                    // Raw rate of turn is a signed byte: values above 128 wrap to negative, then
                    // (raw/4.733) squared keeps the sign, so raw 10 gives 4.46 and raw 246 gives
                    // -4.46.
                    rot = msg1.rot();
                    if (rot > 128) rot -= 256;
                    rot = rot / 4.733;
                    rot = rot * Math.abs(rot);
                    // Speed comes in tenths of a knot and course in tenths of a degree: raw sog
                    // 100 gives 10 kn = 5.144 m/s, and raw cog 1234 gives 123.4.
                    sog = msg1.sog() * 0.0514444444;
                    cog = msg1.cog() / 10.0;
                    hdg = msg1.true_heading();
                    // The own ship is recognised by an !AIVDO report or by a userid equal to
                    // CpNvApp.aisuserid, which such a report sets. With gpsSource 2 its AIS data
                    // becomes the own position with fix 800; otherwise its JSON entry carries the
                    // GPS position, speed, course and heading instead of the AIS ones.
                    if (CpNvApp.aisuserid == msg1.userid() || sentence.startsWith("!AIVDO")) {
                        // if my boat
                        CpNvApp.aisuserid = msg1.userid();// to know my id
                        if (CpNvApp.gpsSource == 2) { // if AIS is gps
                            CpNvApp.latY = position.lat;
                            CpNvApp.lonX = position.lon;
                            CpNvApp.sog = msg1.sog() * 0.0514444444;
                            CpNvApp.cog = cog;
                            CpNvApp.hdg = hdg;
                            CpNvApp.fix = 800;
                            CpNvApp.rot = rot;
                            CpNvApp.lastfix = (new Date().getTime())/1000;
                            CpNvApp.userdata.recordTrack();
                        } else {
                            toMerc(CpNvApp.latY, CpNvApp.lonX, position);
                            sog = CpNvApp.sog;
                            cog = CpNvApp.cog;
                            hdg = CpNvApp.hdg;
                        }
                    }
                    json.put("userid", msg1.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    json.put("hdg", hdg);
                    json.put("rot", rot);
                    json.put("stat", msg1.nav_status());
                    // pos
                    json.put("X", position.X);
                    json.put("Y", position.Y);
                    json.put("sog", sog);
                    json.put("cog", cog);

                    break;

                case 4:   // base station
                    Message4 msg4 = new Message4();
                    msg4.parse(vdm_message.sixbit());
                    pos2merc(msg4.latitude(), msg4.longitude(), position);
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.set(msg4.utc_year(), msg4.utc_month() - 1, msg4.utc_day(),
                            msg4.utc_hour(), msg4.utc_minute(), msg4.utc_second());
                    // The base station's UTC time becomes aistime for all later AIS objects and
                    // also sets navtime; the Calendar's current milliseconds are dropped by the
                    // division.
                    aistime = cal.getTimeInMillis() / 1000;
                    CpNvApp.navtime = aistime;//time to system
                    json.put("userid", msg4.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    // pos
                    json.put("X", position.X);
                    json.put("Y", position.Y);
                    break;

                case 5:   // class A static
                    Message5 msg5 = new Message5();
                    msg5.parse(vdm_message.sixbit());
                    json.put("userid", msg5.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    // static data
                    json.put("callsign", nmeaEscStr(msg5.callsign()));
                    json.put("name", nmeaEscStr(msg5.name()));
                    json.put("shiptype", msg5.ship_type());
                    json.put("eta", msg5.eta());
                    json.put("bow", msg5.dim_bow());
                    json.put("stern", msg5.dim_stern());
                    json.put("port", msg5.dim_port());
                    json.put("starboard", msg5.dim_starboard());
                    // Draught is sent in tenths of a metre, so 65 becomes 6.5.
                    json.put("draught", msg5.draught() / 10.0);
                    json.put("imo", msg5.imo());
                    break;

                case 9:  // SAR
                    Message9 msg9 = new Message9();
                    msg9.parse(vdm_message.sixbit());
                    pos2merc(msg9.latitude(), msg9.longitude(), position);
                    json.put("userid", msg9.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    sog = msg9.sog();
                    cog = msg9.cog() / 10.0;
                    // pos
                    json.put("cog", cog);
                    // Type 9 speed is taken as whole knots, unlike the tenths of types 1 to 3, so
                    // the factor is ten times larger.
                    json.put("sog", sog * 0.514444444);
                    json.put("X", position.X);
                    json.put("Y", position.Y);
                    json.put("altitude", msg9.altitiude());
                    break;


                case 18:  // Class B position
                    Message18 msg18 = new Message18();
                    msg18.parse(vdm_message.sixbit());
                    pos2merc(msg18.latitude(), msg18.longitude(), position);
                    sog = msg18.sog() * 0.0514444444;
                    cog = msg18.cog() / 10.0;
                    hdg = msg18.true_heading();
                    // Same own-ship handling as types 1 to 3, except that rate of turn is stored
                    // as -1280.0.
                    if (CpNvApp.aisuserid == msg18.userid() || sentence.startsWith("!AIVDO")) {
                        // if my boat
                        CpNvApp.aisuserid = msg18.userid();// to know my id
                        if (CpNvApp.gpsSource == 2) {
                            // if AIS is gps
                            CpNvApp.latY = position.lat;
                            CpNvApp.lonX = position.lon;
                            CpNvApp.sog = msg18.sog() * 0.0514444444;
                            CpNvApp.cog = cog;
                            CpNvApp.hdg = hdg;
                            CpNvApp.fix = 800;
                            CpNvApp.rot = -1280.0;
                            CpNvApp.lastfix = (new Date().getTime())/1000;
                            CpNvApp.userdata.recordTrack();
                        } else {
                            toMerc(CpNvApp.latY, CpNvApp.lonX, position);
                            sog = CpNvApp.sog;
                            cog = CpNvApp.cog;
                            hdg = CpNvApp.hdg;
                        }
                    }
                    json.put("userid", msg18.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    json.put("hdg", hdg);
                    // pos
                    json.put("X", position.X);
                    json.put("Y", position.Y);
                    json.put("sog", sog);
                    json.put("cog", cog);
                    break;

                case 19: // Class B extended
                    Message19 msg19 = new Message19();
                    msg19.parse(vdm_message.sixbit());
                    pos2merc(msg19.latitude(), msg19.longitude(), position);
                    sog = msg19.sog() * 0.0514444444;
                    cog = msg19.cog() / 10.0;
                    hdg = msg19.true_heading();
                    if (CpNvApp.aisuserid == msg19.userid() || sentence.startsWith("!AIVDO")) {
                        // if my boat
                        CpNvApp.aisuserid = msg19.userid();// to know my id
                        if (CpNvApp.gpsSource == 2) {
                            // if AIS is gps
                            CpNvApp.latY = position.lat;
                            CpNvApp.lonX = position.lon;
                            CpNvApp.sog = sog;
                            CpNvApp.cog = cog;
                            CpNvApp.hdg = hdg;
                            CpNvApp.fix = 800;
                            CpNvApp.rot = -1280.0;
                            CpNvApp.lastfix = (new Date().getTime())/1000;
                            CpNvApp.userdata.recordTrack();
                        } else {
                            toMerc(CpNvApp.latY, CpNvApp.lonX, position);
                            sog = CpNvApp.sog;
                            cog = CpNvApp.cog;
                            hdg = CpNvApp.hdg;
                        }
                    }
                    json.put("userid", msg19.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    json.put("name", nmeaEscStr(msg19.name()));
                    json.put("hdg", hdg);
                    // pos
                    json.put("X", position.X);
                    json.put("Y", position.Y);
                    json.put("sog", sog);
                    json.put("cog", cog);
                    break;

                case 21: // ATON
                    Message21 msg21 = new Message21();
                    msg21.parse(vdm_message.sixbit());
                    pos2merc(msg21.latitude(), msg21.longitude(), position);
                    json.put("userid", msg21.userid());
                    json.put("msgid", msgtype);
                    json.put("aistime", aistime);
                    // pos
                    json.put("X", position.X);
                    json.put("Y", position.Y);
                    // static
                    json.put("name", nmeaEscStr(msg21.name()));
                    json.put("bow", msg21.dim_bow());
                    json.put("stern", msg21.dim_stern());
                    json.put("port", msg21.dim_port());
                    json.put("starboard", msg21.dim_starboard());
                    break;

                case 24: // Class B static
                    Message24 msg24 = new Message24();
                    msg24.parse(vdm_message.sixbit());
                    // flags 1 carries only the name and flags 2 the callsign, ship type and
                    // dimensions; any other value leaves the object empty.
                    if (msg24.flags() == 1) {
                        json.put("userid", msg24.userid());
                        json.put("msgid", msgtype);
                        json.put("aistime", aistime);
                        // static
                        json.put("name", nmeaEscStr(msg24.name()));
                    }
                    if (msg24.flags() == 2) {
                        json.put("userid", msg24.userid());
                        json.put("msgid", msgtype);
                        json.put("aistime", aistime);
                        // static
                        json.put("callsign", nmeaEscStr(msg24.callsign()));
                        json.put("ship_type", msg24.ship_type());
                        json.put("bow", msg24.dim_bow());
                        json.put("stern", msg24.dim_stern());
                        json.put("port", msg24.dim_port());
                        json.put("starboard", msg24.dim_starboard());
                    }
                    break;

            } // end switch
        } catch (Exception ex) {
            Log.d("nvcharts", "parseAIS: "+ ex+" "+sentence+" "+msgtype);
        }

        // Objects are joined with commas and no enclosing brackets; the lock keeps each append,
        // comma included, as one step for any code that holds CpNvApp.lck.
        CpNvApp.lck.lock();
        if (json.length() > 0) {
            if (CpNvApp.aisEntry.length() > 0)
                CpNvApp.aisEntry.append(',');
            CpNvApp.aisEntry.append(json);
        }
        CpNvApp.lck.unlock();
    }

}
