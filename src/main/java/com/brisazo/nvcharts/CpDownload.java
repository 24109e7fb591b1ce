/*
 * Downloads a data pack on a background thread, resuming from a partial temp file, and reports
 * progress through static fields in CpNvApp. download() stores the request and sets state 1, and
 * the thread's run() only works while that state is 1. getStat() turns the same fields into a JSON
 * reply and can set state 3 to stop a running download. The storage helpers report free and total
 * space in MiB.
 */
package com.brisazo.nvcharts;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.zip.CRC32;

public class CpDownload implements Runnable {

    /**
     * Clears the byte count before the thread starts, so an early status poll doesn't show the
     * previous download's total.
     */
    public static void download(String downloadstring)
    {
        CpNvApp.downLoadString = downloadstring;
        CpNvApp.downLoadingBytes = 0;
        CpNvApp.downLoadingState = 1;

        Thread t = new Thread(new CpDownload());
        t.start();
    }

    public static CpWebData getStat(String request)
    {
        // A request of exactly "**" asks for a cancel: state 3 ends both download loops in run()
        // at their next check, and run() then reports -7.
        if (request.compareTo("**") == 0) CpNvApp.downLoadingState = 3;

        // Example reply for pack 12 with 65536 bytes so far: {"id":12,"b":65536,"s":2,"e":0}.
        String reply = String.format(Locale.US, "{\"id\":%d,\"b\":%d,\"s\":%d,\"e\":%d}",
                                    CpNvApp.downLoadingID,CpNvApp.downLoadingBytes,
                                    CpNvApp.downLoadingState,CpNvApp.downLoadingError);

        return new CpWebData(reply,CpWebData.MIME_JSON,200);
    }

    /**
     * Divides by 1048576, so the result is whole MiB rounded down: 3221225472 bytes give 3072.
     */
    public static long getAvailableInternalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBytes()/1048576;
    }

    public static long getTotalInternalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getTotalBytes()/1048576;
    }

    public static long getAvailableExternalStorage() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBytes()/1048576;
    }

    public static long getTotalExternalStorage() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getTotalBytes()/1048576;
    }
    @Override
    public void run() {
        // Errors set below: -1 for an unexpected exception such as a malformed request string, -3
        // for more than three failed tries in a row, -4 for a write failure, -5 for a checksum
        // mismatch and -7 for a cancel.
        if (CpNvApp.downLoadingState == 1) {
            try {
                CRC32 crc32 = new CRC32();
                int tries = 0;
                CpNvApp.downLoadingState = 2;
                CpNvApp.downLoadingError = 0;
                CpNvApp.downLoadingBytes = 0;

                // The request holds four space-separated fields: ID, version, size in bytes and
                // CRC32 in hex. For example, "12 3 1048576 1a2b3c4d" uses N000012.temp and
                // A000012.navipack under fileDir.
                String[] items = CpNvApp.downLoadString.split(" ");
                CpNvApp.downLoadingID = Integer.parseInt(items[0]);
                int dversion = Integer.parseInt(items[1]);
                int dsize = Integer.parseInt(items[2]);
                long dcrc = Long.parseLong(items[3],16);
                String tmp = String.format(Locale.US, "%sN%06d.temp", CpNvApp.fileDir, CpNvApp.downLoadingID);
                File dataTmp = new File(tmp);
                String fin = String.format(Locale.US, "%sA%06d.navipack", CpNvApp.fileDir, CpNvApp.downLoadingID);
                File data = new File(fin);
                byte buf[] = new byte[131072];

                // resume a partial download: count and checksum what is already there
                if (dataTmp.exists()) {
                    InputStream is = new FileInputStream(dataTmp);

                    int len;

                    // The CRC is rebuilt over the old bytes so that the final check covers the
                    // whole file.
                    while ((len = is.read(buf, 0, 131072)) > 0) {
                        CpNvApp.downLoadingBytes += len;
                        crc32.update(buf, 0, len);
                    }
                    is.close();
                }

                while (CpNvApp.downLoadingBytes < dsize &&
                       CpNvApp.downLoadingState != 3 &&
                       CpNvApp.downLoadingError == 0) {

                    InputStream is = null;
                    BufferedOutputStream bos = null;
                    try {

                        // The p parameter asks the server to start at the current byte count, so
                        // after a resume or a broken reply only the missing tail is requested.
                        String url = String.format(Locale.US, "%s/ajax2.php?download=%d&v=%d&p=%d&u=%d", CpNvApp.chartServer,
                             CpNvApp.downLoadingID,
                             dversion,
                             CpNvApp.downLoadingBytes,
                             0);

                        URL downloadUrl = new URL(url);

                        is = downloadUrl.openStream();

                        // Append mode puts the new bytes after those already counted.
                        FileOutputStream fos = new FileOutputStream(dataTmp, true);
                        bos = new BufferedOutputStream(fos, 131072);
                        int len;

                        while ((len = is.read(buf)) > 0 && CpNvApp.downLoadingState != 3) {
                            try {
                                bos.write(buf, 0, len);
                            }
                            catch (IOException ex)
                            {
                                Log.d("nvcharts", ex.toString());
                                CpNvApp.downLoadingError = -4;
                                break;
                            }
                            crc32.update(buf, 0, len);
                            CpNvApp.downLoadingBytes += len;
                            // Each chunk resets the retry count, so only consecutive failures lead
                            // to -3.
                            tries = 0;
                        }
                        is.close();
                        bos.close();
                        // A reply that ends before all bytes arrived counts as a failed try too.
                        if (CpNvApp.downLoadingBytes < dsize && CpNvApp.downLoadingState != 3 && CpNvApp.downLoadingError == 0)
                            throw new IOException("reply ended at " + CpNvApp.downLoadingBytes);
                    }

                    catch(Exception ex)
                    {
                        Log.d("nvcharts", ex.toString());
                        // The bytes counted so far must be in the file before the next try resumes
                        // from that count.
                        try { if (bos != null) { bos.flush(); bos.close(); } } catch (IOException e) { CpNvApp.downLoadingError = -4; }
                        try { if (is != null) is.close(); } catch (IOException e) { Log.d("nvcharts", e.toString()); }
                        // The fourth failure in a row gives up. Earlier ones wait five seconds and
                        // then request again from the new offset.
                        tries += 1;
                        if (tries > 3) {CpNvApp.downLoadingError = -3; break;}
                        Log.d("nvcharts", "sleeping");
                        Thread.sleep(5000);
                    }
                }

                // After an error or a cancel the temp file is kept, so a later request for the
                // same ID resumes from it.
                if (CpNvApp.downLoadingBytes >= dsize) {
                    if (dcrc == crc32.getValue()) {
                        // ID 1 is the app database: it is closed before the swap and reopened on
                        // the new file. Other IDs close the map database and leave it closed here.
                        if (CpNvApp.downLoadingID == 1) {
                            CpNvApp.appdata.close();
                            if (data.exists()) data.delete();
                            dataTmp.renameTo(data);
                            CpNvApp.appdata = new CpDatabase(fin, true);
                        }
                        else {
                            CpNvApp.mapdata.close();
                            if (data.exists()) data.delete();
                            dataTmp.renameTo(data);
                        }
                        CpNvApp.downLoadingError = 0;
                    }
                    else {
                        // A bad checksum discards the temp file, so the next attempt starts from
                        // zero instead of resuming mismatched data.
                        dataTmp.delete();
                        CpNvApp.downLoadingError = -5;
                    }
                }


            }
            catch (Exception ex)
            {
                Log.d("nvcharts", ex.toString());
                CpNvApp.downLoadingError = -1;
            }
            // A cancel overrides any error set above, so the status poll reports -7.
            if (CpNvApp.downLoadingState == 3)
                CpNvApp.downLoadingError = -7;

            CpNvApp.downLoadingState = 0; // terminate download
        }
    }
}
