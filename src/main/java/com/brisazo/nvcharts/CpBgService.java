/*
 * Runs as a background Android service that fills shared static state in CpNvApp and keeps it
 * current while the app runs. onCreate calls init first, which picks the file directory, opens or
 * re-copies the bundled databases, builds the notification channels and registers a local
 * broadcast receiver and two sensors; only then are the CpPing and CpWebServer threads started.
 * onCreate then polls until CpNvApp.running is true and broadcasts the host name. Location fixes
 * enter through newLocation once setSatMode has enabled updates. anchorAlert, klaxon and
 * proximityAlert raise alarms. onDestroy stops the web server and waits for CpNvApp.running to
 * turn false before closing the three databases.
 */
package com.brisazo.nvcharts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

public class CpBgService extends Service implements SensorEventListener {

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("nvc.service", "onBind");
        return null;
    }

    /**
     * Free bytes on the volume that holds the app's private data directory.
     */
    public long getFreeInternalMemory() {
        return getFreeMemory(Environment.getDataDirectory());
    }

    public long getFreeExternalMemory() {
        return getFreeMemory(Environment.getExternalStorageDirectory());
    }

    public long getFreeSystemMemory() {
        return getFreeMemory(Environment.getRootDirectory());
    }

    /**
     * Free bytes equal usable blocks times block size. For example, 1,000 available blocks of
     * 4,096 bytes give 4,096,000 bytes. Both values are read as longs, so large volumes don't
     * overflow int.
     */
    public long getFreeMemory(File dir) {
        StatFs stat = new StatFs(dir.getAbsolutePath());
            return stat.getAvailableBlocksLong()
                    * stat.getBlockSizeLong();
    }

    /**
     * Sets up process-wide state in CpNvApp and the service's own resources. It must run before
     * anything uses CpNvApp.fileDir, because copyRawRes and every database path are built from it.
     * Each block catches its own exceptions, so a failure in one step leaves later steps to run.
     */
    private void init() {

        long freeExternal;
        long freeInternal;

        try {
            Locale.setDefault(Locale.US);
            // Builds a pipe-separated device string such as "A|33|<manufacturer> <model>|<brand>".
            // A null Build field becomes an empty string.
            CpNvApp.device = "A" + '|' + Build.VERSION.SDK_INT+ '|' + ( Build.MANUFACTURER != null ? Build.MANUFACTURER : "") + ' ' + ( Build.MODEL != null ? Build.MODEL : "") + '|' + ( Build.BRAND != null ? Build.BRAND : "");
            // These are defaults. alang is replaced further down from the device locale, unless an
            // exception is thrown before that point.
            CpNvApp.alang = "de";
            CpNvApp.mlang = "de";
            CpNvApp.did = Settings.Secure.getString(CpNvApp.theApp.getContentResolver(), Settings.Secure.ANDROID_ID);

            CpNvApp.fileDir = getFilesDir().toString();

            freeInternal = this.getFreeInternalMemory();
            freeExternal = this.getFreeExternalMemory();

            try {
                File dir = this.getExternalFilesDir(null);
                if (dir != null && dir.canWrite()) {
                    File extf = new File(dir + "/navipack.trip");
                    File intf = new File(CpNvApp.fileDir + "/navipack.trip");
                    boolean extfExist = extf.exists();
                    boolean intfExist = intf.exists();
                    // use external storage if the trip file is already there, or if it is fixed and has more free space
                    if (extfExist || (!intfExist && !Environment.isExternalStorageRemovable(dir) && freeExternal > freeInternal))
                        CpNvApp.fileDir = dir.toString();
                }
            } catch (Exception e) {Log.e("nvcharts", e.toString());}

            // The trailing slash is needed because later paths are made by plain concatenation, as
            // in fileDir + "navipack.cfg".
            CpNvApp.fileDir += "/";
            CpNvApp.theService = this;
            CpNvApp.hostversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            CpNvApp.config = CpNvApp.fileDir + "navipack.cfg";
            CpNvApp.appname = getString(R.string.app_name);
            CpNvApp.pgkName = getPackageName();

            try {
                File exdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (!exdir.exists())
                    exdir.mkdirs();
                File extf = new File(exdir, "nvChartsNmeaLog.txt");
                if (!extf.exists())
                    extf.createNewFile();
                // Once the NMEA log grows past 100,000,000 bytes, it is moved to the .old name,
                // replacing any earlier one. The writer below then appends to a fresh file of the
                // original name.
                if (extf.length() > 100000000) {
                    File nvcOld = new File(exdir, "nvChartsNmeaLog.old.txt");
                    if (nvcOld.exists())
                        nvcOld.delete();
                    extf.renameTo(nvcOld);
                }
                CpNvApp.nmealog = new FileWriter(extf,true);
            } catch (Exception e) {Log.e("nvcharts", e.toString());}


            // Only the first configured locale counts. "de" and "fr" are kept, and every other
            // language falls back to "en".
            String lc = getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase();
            if (lc.startsWith("de"))
                CpNvApp.alang = "de";
            else if (lc.startsWith("fr"))
                CpNvApp.alang = "fr";
            else
                CpNvApp.alang = "en";

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock is only created here. setSatMode acquires and releases it
            // around location updates.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NVCHARTS:GPS");
        } catch (Exception e){Log.d("nvcharts", e.toString());}

        // Holds the local store JSON across a re-copy of core.x57db. It stays "{}" when there is
        // no old database to read it from.
        String lls = "{}";
        try {
            File cfg = new File(CpNvApp.fileDir + "core.x57db");
            if (!(cfg.exists())) throw new Exception("must copy");
            CpNvApp.appdata = new CpDatabase(CpNvApp.fileDir + "core.x57db", false);
            String bv = CpNvApp.appdata.readValueFromCore("prep/baseversion.txt");
            String cv = CpVersion.baseversion; Log.d("nvcharts", cv);
            // The stored and bundled base versions are compared as numbers. For example, a stored
            // "1.5" against a bundled "1.6" is older, so the local store is saved and the
            // exception forces a re-copy. A version string that doesn't parse also ends up in the
            // re-copy path, and then lls stays "{}".
            if (Double.parseDouble(bv) < Double.parseDouble(cv)) {
                lls = CpNvApp.appdata.readValueFromCore("local/localStore.json");
                CpNvApp.appdata.close();
                throw new Exception("better version");
            }
        } catch (Exception e) {try {
                if (CpNvApp.appdata != null) CpNvApp.appdata.close();
                File cfg = new File(CpNvApp.fileDir + "core.x57db");
                if (cfg.exists()) cfg.delete();
                copyRawRes(R.raw.core, "core.x57db");
                Log.d("nvcharts", e.toString());
                CpNvApp.appdata = new CpDatabase(CpNvApp.fileDir + "core.x57db", false);
                CpNvApp.appdata.writeValueToCore("local/localStore.json", lls);
                lls = CpNvApp.appdata.readValueFromCore("local/localStore.json");
                Log.d("nvcharts", lls);
                cfg = new File(CpNvApp.fileDir + "maps.x57db");
                // maps.x57db is copied only when it is missing, and only in this path. On a normal
                // start with a current core database it is left untouched.
                if (!cfg.exists()) copyRawRes(R.raw.maps, "maps.x57db");
            } catch (Exception e1){Log.d("nvcharts", e1.toString());}
        }
        // The map and trip databases are opened in separate try blocks, so a failure to open one
        // doesn't stop the other.
        try {
            CpNvApp.mapdata = new CpDatabase(CpNvApp.fileDir + "maps.x57db", false);
            CpNvApp.mapdata.createMap();
        } catch (Exception e){Log.d("nvcharts", e.toString());}
        try {
            CpNvApp.userdata = new CpDatabase(CpNvApp.fileDir + "navipack.trip", false);
            CpNvApp.userdata.createTrip();
        } catch (Exception e){Log.d("nvcharts", e.toString());}

        Log.d("nvcharts", Environment.getExternalStorageDirectory().toString());
        Log.d("nvcharts", Long.toString(CpDownload.getAvailableExternalStorage()));
        Log.d("nvcharts", Long.toString(CpDownload.getAvailableInternalStorage()));

        final Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("dest", 1);
        int newflag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and dest 1 identify the tap action of the ongoing service notification.
        this.resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, newflag);

        String channelId = "CpNvCharts";
        String channelName = getResources().getString(R.string.service_name);
        String channelDescription = getResources().getString(R.string.service_txt);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Minimum importance with lights, vibration and badge turned off keeps the
        // foreground-service notification as quiet as possible.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setDescription(channelDescription);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(channelDescription)
                .setContentTitle(channelName);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notification = notificationBuilder.build();
        // These flags stop the user from swiping the notification away while the service is in the
        // foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        channelId = "CpNvChartsAnchor";
        channelName = getResources().getString(R.string.anchor);
        channelDescription = getResources().getString(R.string.anchor_txt);
        NotificationChannel anchorAlarm = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        anchorAlarm.enableLights(true);
        anchorAlarm.enableVibration(true);
        anchorAlarm.setShowBadge(true);
        anchorAlarm.setDescription(channelDescription);
        anchorAlarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The anchor channel is given no sound. The audible alarm comes from klaxon through
        // MediaPlayer instead.
        anchorAlarm.setSound(null,null);
        notificationManager.createNotificationChannel(anchorAlarm);

        NotificationCompat.Builder anchorBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(channelDescription)
                .setContentTitle(channelName)
                .setCategory(NotificationCompat.CATEGORY_ALARM);
        final Intent anchorIntent = new Intent(this, MainActivity.class);
        anchorIntent.putExtra("dest", 1001);
        // Request code 1001 keeps this PendingIntent apart from the code-0 one. Intents that
        // differ only in their extras count as the same PendingIntent, and FLAG_UPDATE_CURRENT
        // would then overwrite one with the other.
        anchorBuilder.setContentIntent(PendingIntent.getActivity(this, 1001, anchorIntent, newflag));
        anchoralarm = anchorBuilder.build();

        channelId = "CpNvChartsproximity";
        channelName = getResources().getString(R.string.proximity);
        channelDescription = getResources().getString(R.string.proximity_txt);
        NotificationChannel proximity = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        proximity.enableLights(true);
        proximity.enableVibration(true);
        proximity.setShowBadge(true);
        proximity.setDescription(channelDescription);
        proximity.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Only the proximity channel is registered here. proximityAlert builds a new notification
        // for it on each call.
        notificationManager.createNotificationChannel(proximity);

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("CpBgService");
        theFilter.addAction("MainActivity");
        // Handles dest codes sent over the local broadcast manager. 5 puts the service in the
        // foreground with notification id 9998. 6 takes it out of the foreground, and if a reload
        // was requested it re-sends the dest-2 host broadcast. 7 only marks that a reload is
        // wanted. The filter also matches the service's own "CpBgService" broadcasts, whose dest 2
        // falls through every branch here.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context contxt, Intent intent) {
                int dest = intent.getIntExtra("dest", 0);
                Uri uridata = intent.getData();
                Log.d("appmainS", uridata == null ? "nodata" : uridata + " " + dest);
                Log.d("onReceive", Integer.toString(dest));
                if (dest == 5)
                    CpBgService.this.startForeground(9998, notification);
                else
                    if (dest == 6) {
                        CpBgService.this.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        if (reLoadView) {
                            final Intent refreshIntent = new Intent("CpBgService");
                            refreshIntent.putExtra("host", CpNvApp.hostname);
                            refreshIntent.putExtra("dest", 2);
                            LocalBroadcastManager.getInstance(CpNvApp.theService).sendBroadcast(refreshIntent);
                            reLoadView = false;
                        }
                    }
                else
                    if (dest == 7)
                        reLoadView = true;
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, theFilter);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

        Log.d("service.init","mm");

        mSensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        mRotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Only the rotation-vector and accelerometer sensors are registered here. Their events
        // arrive in onSensorChanged.
        mSensorManager.registerListener(this, mRotation, SensorManager.SENSOR_DELAY_NORMAL);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // The callback is static, so it is created only once per process. It forwards the last
        // location of each result to newLocation. locOnOff is reset to 0 along with it, so the
        // fused client will register it again.
        if (locCallBack == null) {
            locCallBack = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    newLocation(locationResult.getLastLocation());
                }
            };
            locOnOff = 0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("nvc.service", "onStartCommand");
        // START_STICKY asks the system to recreate the service after it has killed the process.
        return START_STICKY;
    }

    @Override
    public void onCreate() {

        init();
        // Because ping is static, a CpPing that is already running is not started a second time if
        // the service is created again.
        if (ping == null)
            (ping = new CpPing()).start();
        this.webserver = new CpWebServer();
        new Thread(this.webserver).start();
        Log.d("nvc.service", "onCreate");
        // Blocks onCreate, polling every 500 ms until CpNvApp.running is true. Only then is
        // CpNvApp.hostname broadcast with dest 2.
        do {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
        } while (!CpNvApp.running);
        final Intent iWeb = new Intent("CpBgService");
        iWeb.putExtra("host", CpNvApp.hostname);
        iWeb.putExtra("dest", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(iWeb);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    }

    @Override
    public void onDestroy() {
        Log.d("nvc.service", "onDestroy");
        this.webserver.stopServer();
        // Polls every 500 ms until CpNvApp.running turns false. The databases below are closed
        // only after this wait.
        do {try {Thread.sleep(500);} catch (InterruptedException e) {}} while (CpNvApp.running);
        CpNvApp.userdata.close();
        CpNvApp.mapdata.close();
        CpNvApp.appdata.close();
        CpNvApp.theService = null;
        mSensorManager.unregisterListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    /**
     * Writes a raw resource to fileDir/target, so CpNvApp.fileDir must already be set. Failures
     * are logged and not thrown, so callers can't tell whether the copy succeeded except by
     * checking the file.
     */
    private void copyRawRes(int res, String target) {
        byte[] buffer = new byte[0x10000];
        int i = 0;
        InputStream inp = null;
        FileOutputStream oup = null;
        try {
            inp = this.getResources().openRawResource(res);
            oup = new FileOutputStream(new File(CpNvApp.fileDir, target));
            // Copies in 64 KiB chunks until read returns -1. On failure the streams are closed
            // and the partly written target is deleted.
            do {
                i = inp.read(buffer);
                if (i > 0)
                    oup.write(buffer, 0, i);
            }
            while (i > 0);
            inp.close();
            oup.close();
        }
        catch (Exception e) {
            Log.d("service", e.toString());
            try { if (inp != null) inp.close(); } catch (Exception e1) {}
            try { if (oup != null) oup.close(); } catch (Exception e1) {}
            new File(CpNvApp.fileDir, target).delete();
        }
    }

    private Sensor mAccelerometer = null;
    private final Sensor mCompass = null;
    private Sensor mRotation = null;
    private SensorManager mSensorManager = null;

    private NotificationManager notificationManager = null;
    /**
     * Set by broadcast dest 7 and cleared by dest 6 once the refresh broadcast has been sent.
     */
    boolean reLoadView = false;
    MediaPlayer mMediaPlayer = null;
    byte needGPS = 0;
    /**
     * Used on API levels below S, where updates come straight from LocationManager's GPS provider
     * and not from the fused client.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            newLocation(location);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };
    static LocationCallback locCallBack;
    // The one CpPing of the process: it holds UDP port 7000 and runs for good.
    static CpPing ping;
    /**
     * Is 1 while the fused client has locCallBack registered, otherwise 0. It keeps setSatMode
     * from registering the same callback twice.
     */
    static int locOnOff;

    // heading
    private float[] geomagneticData = new float[3];
    private boolean hasGravityData = false;
    private boolean hasGeomagneticData = false;
    /**
     * Holds the last requested alarm-sound state, 0 or 1.
     */
    int klaxonOn = 0;
    static long laloLastTime;
    static double longitude2;
    static double latitude2;
    /**
     * Held only while fused location updates are on, so the CPU keeps running with the screen off.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each sensor type has its own destination. Accelerometer values are cloned because the
        // framework may reuse the event's array. The rotation vector becomes a quaternion written
        // into CpNvApp.rotationData, which must have four elements.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                CpNvApp.mAccelerometer = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagneticData, 0, 3);
                hasGeomagneticData = true;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                float[] rot = event.values.clone();
                SensorManager.getQuaternionFromVector(CpNvApp.rotationData, rot);
                break;
        }
    }

    /**
     * Copies one fix into the CpNvApp fields and starts a new thread that runs CpNvApp.userdata.
     * It is ignored whenever CpNvApp.gpsSource is positive.
     */
    public void newLocation(Location location) {

        if (CpNvApp.gpsSource > 0) return;
        CpNvApp.latY = location.getLatitude();
        CpNvApp.lonX = location.getLongitude();
        CpNvApp.accuracy = location.getAccuracy();
        // fix stores the accuracy negated and cut to an int. For example, an accuracy of 4.7 m
        // gives -4.
        CpNvApp.fix = (int) -CpNvApp.accuracy;
        long ut = location.getTime();
        // A missing speed gives -1, and a missing bearing gives 720, which is outside the 0–360
        // range.
        CpNvApp.sog = location.hasSpeed() ? Math.abs(location.getSpeed()) : -1;
        CpNvApp.cog = location.hasBearing() ? location.getBearing() : 720;
        CpNvApp.rot = -1280;
        // loctime is the phone clock in seconds. navtime comes from the fix's own timestamp,
        // converted from milliseconds to seconds.
        CpNvApp.loctime = new Date().getTime() / 1000;
        CpNvApp.lastfix = CpNvApp.loctime;
        CpNvApp.navtime = ut / 1000;
        new Thread(CpNvApp.userdata).start();
    }

    /**
     * gpsStat 0 stops updates and releases the wake lock. Any other value starts updates, but only
     * if fine or coarse location permission is granted; otherwise nothing happens. Exceptions are
     * logged and not thrown.
     */
    public void setSatMode(int gpsStat) {
        try {
            LocationManager locationManager = (LocationManager) CpNvApp.theService.getSystemService(Context.LOCATION_SERVICE);
            if (gpsStat == 0) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                    locationManager.removeUpdates(locationListener);
                } else {
                    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                    fusedLocationProviderClient.removeLocationUpdates(locCallBack);
                    locOnOff = 0;
                }
                wakeLock.release();
            } else if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                    // Asks for a fix at most every 1,000 ms and 0.01 m, delivered on the main
                    // looper.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.01f, locationListener, Looper.getMainLooper());
                } else {
                    if (locOnOff == 0) {
                        // High accuracy with a 1-second interval, minimum interval and maximum
                        // delay. The locOnOff check makes a repeated enable skip the request but
                        // still acquire the wake lock.
                        LocationRequest locationRequest = new LocationRequest.Builder(1000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setWaitForAccurateLocation(false).setMinUpdateIntervalMillis(1000).setMaxUpdateDelayMillis(1000).setIntervalMillis(1000).build();
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locCallBack, Looper.getMainLooper());
                        locOnOff = 1;
                    }
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            Log.d("nvcharts", e.toString());
        }
    }

    /**
     * Does nothing when the state hasn't changed. For example, the calls 1, 1, 0 post and sound
     * the alarm, then do nothing, then cancel it. The notification is posted only while
     * CpNvApp.isForeground is false, but the klaxon sounds either way.
     */
    public void anchorAlert(int alert) {
        if (CpNvApp.anchorAlert == alert)
            return;
        CpNvApp.anchorAlert = alert;
        if (alert != 1) {
            notificationManager.cancel(1001);
            klaxon(0);
        }
        else {
            if (!CpNvApp.isForeground)
                notificationManager.notify(1001, anchoralarm);
            klaxon(1);
        }
    }

    /**
     * A value of 1 starts the bundled beep looping on the alarm stream. Any other value stops and
     * releases the player and drops the reference, so the next start creates a new one.
     */
    public void klaxon(int onoff) {
        // klaxonOn mirrors the requested state, so repeated calls with the same value do nothing.
        if (klaxonOn != onoff) {
            klaxonOn = onoff;
            if (onoff == 1) {
                if (mMediaPlayer == null) {
                    // The attributes go in before prepare, so the tone plays on the alarm stream.
                    mMediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep05), null,
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                            ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.start();
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Replaces "%s" in the proximity text with CpNvApp.proximityName and posts the result as
     * notification 1002. Posting again replaces the earlier notification with that id.
     */
    public void proximityAlert() {
        final String title = getResources().getString(R.string.proximity);
        final String body = getResources().getString(R.string.proximity_txt).replace("%s", CpNvApp.proximityName);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CpNvChartsproximity")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(body)
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_ALARM);
        final Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("dest", 1002);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 1002, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        this.proximityalarm = notificationBuilder.build();
        notificationManager.notify(1002, this.proximityalarm);
    }
    /**
     * Built once in init. Broadcast dest 5 makes it the foreground notification with id 9998.
     */
    Notification notification;
    Notification anchoralarm;
    Notification proximityalarm;

    private NotificationChannel channel;
    private NotificationChannel anchorAlarm;
    private CpWebServer webserver;
    PendingIntent resultPendingIntent;

    /**
     * Registered in init and unregistered in onDestroy.
     */
    BroadcastReceiver receiver;
}
