/*
 * Hosts a WebView that shows the local web server's pages and starts CpBgService, then exchanges
 * local broadcasts with it: it receives intents with action "CpBgService" and sends ones with
 * action "MainActivity" that carry a "dest" code. A renderer crash is only noted, and the WebView
 * is rebuilt when the next "server up" message arrives with the host to load. It also publishes
 * itself as CpNvApp.theApp, so the status route can check and request permissions through
 * myPermissions and getPermission.
 */
package com.brisazo.nvcharts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows the pages of the local web server in a WebView and starts the background service.
 */
public class MainActivity extends Activity {
    WebView webView;
    /**
     * Set by a dest 7 message and cleared once a fresh WebView replaces the crashed one.
     */
    boolean renderGone = false;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int dest = intent.getIntExtra("dest", 0);
            // dest 7: the renderer crashed, dest 2: the server is up at "host".
            if (dest == 7)
                renderGone = true;
            else if (dest == 2) {
                // A WebView whose renderer is gone cannot be reused, so it is destroyed and a new
                // one becomes the content view before the URL loads.
                if (renderGone) {
                    webView.destroy();
                    newWebView();
                    renderGone = false;
                }
                webView.loadUrl("http://" + intent.getStringExtra("host") + "/");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so code reached during start-up can already find the activity.
        CpNvApp.theApp = this;
        super.onCreate(savedInstanceState);
        newWebView();
        // Registered before startService, so a dest 2 message the service sends once it is up
        // finds the receiver in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("CpBgService"));
        startService(new Intent(this, CpBgService.class));
    }

    private void newWebView() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new CpWebViewClient());
        setContentView(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing sends dest 5 and resuming sends dest 6, each with the foreground flag updated
        // first.
        CpNvApp.isForeground = false;
        sendToService(5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CpNvApp.isForeground = true;
        sendToService(6);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void sendToService(int dest) {
        Intent intent = new Intent("MainActivity");
        intent.putExtra("dest", dest);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Bit 0x01: fine or coarse location granted; bit 0x10: Bluetooth connect granted.
     */
    int myPermissions() {
        int bits = 0;
        // Either location permission is enough for bit 0x01, which the status route checks before
        // turning satMode on.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            bits |= 0x01;
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            bits |= 0x10;
        return bits;
    }

    void getPermission(int bit) {
        // The bit also serves as the request code; any value other than 0x01 or 0x10 requests
        // nothing.
        if (bit == 0x01)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, bit);
        else if (bit == 0x10)
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bit);
    }
}
