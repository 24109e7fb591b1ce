/*
 * Decides, for each resource the WebView loads, whether it stays inside. Local-server URLs, a
 * fixed set of prefixes, javascript: and about:blank stay. Everything else, and any URL ending in
 * .pdf or #EXTERN, goes to an external viewer through ACTION_VIEW, and the WebView load is
 * stopped. A lost renderer is reported by a local broadcast.
 */
package com.brisazo.nvcharts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CpWebViewClient extends WebViewClient {
    private WebView mWebView;

    @Override
    public void onLoadResource(WebView view, String url) {
        boolean intern;
        // These are plain prefix checks, so a listed prefix matches any longer host name that
        // begins with it.
        intern = url.startsWith("http://" + CpNvApp.hostname) || url.startsWith("https://www.app.seacharts.example") || url.startsWith("https://app.seacharts.example") ||
                url.startsWith("https://www.seame") || url.startsWith("https://seame") || url.startsWith("https://www.boatview") || url.startsWith("https://boatview") ||
                url.startsWith("http://127.0.0.1") || url.startsWith("http://javascript:") || url.startsWith("javascript:") || url.startsWith("about:blank");

        // PDFs and links marked #EXTERN are always opened outside the WebView
        if (url.endsWith(".pdf") || url.endsWith("#EXTERN"))
            intern = false;

        if (intern)
            return;

        Log.d("onLoadResource", url);
        if (url.endsWith("#EXTERN")) url = url.replaceFirst("#EXTERN$","");


        Intent intent;
        if (url.endsWith(".pdf")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "application/pdf");
        }
        else
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            CpNvApp.theApp.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("nvcharts", "NO PDF Viewer");
        }

        view.stopLoading();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The renderer process has crashed.
        Intent intent = new Intent("CpBgService");
        intent.putExtra("dest",7);
        LocalBroadcastManager.getInstance(CpNvApp.theApp).sendBroadcast(intent);
        Log.e("nvcharts","The WebView rendering process crashed!");
        // Returning true tells the WebView the loss was handled, so the app process is not killed.
        return true;
    }
}
