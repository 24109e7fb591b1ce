package com.brisazo.nvcharts;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, its host here (not a test): sets up MainActivity, creates
 * CpBgService as the system would on its startService, and keeps the main looper running while
 * the web server answers on 127.0.0.1:9999.
 * Arguments: seconds to run (0: until Ctrl-C), the chart server's base address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "0");
        if (args.length > 1) System.setProperty("start.chartServer", args[1]);
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        CpNvApp.chartServer = System.getProperty("start.chartServer", CpNvApp.chartServer);
        // the host's media player needs to know the alarm tone
        Uri beep = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep05);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), beep), new ShadowMediaPlayer.MediaInfo(200, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<CpBgService> service = Robolectric.buildService(CpBgService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Files: " + CpNvApp.fileDir);
        long seconds = Long.parseLong(System.getProperty("start.seconds"));
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        service.destroy();
    }
}
