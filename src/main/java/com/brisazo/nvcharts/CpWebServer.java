package com.brisazo.nvcharts;

import android.net.TrafficStats;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CpWebServer extends Thread {

    public static Map<CpWebRunner,Integer> allsocket;
    ServerSocket listener;

    @Override
    public void run() {
        try {
            listener = new ServerSocket();
            TrafficStats.setThreadStatsTag(1002);
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress("127.0.0.1", 9999));
            CpNvApp.hostname = String.format("%s:%d","127.0.0.1",listener.getLocalPort());
            CpNvApp.running = true;
            // Runners remove themselves when done, while connections are added.
            allsocket = new ConcurrentHashMap<CpWebRunner,Integer>();
            // Keep accepting client connection until asked to stop
            while (CpNvApp.running) {
                // accept() blocks, so clearing running alone does not end the loop. stopServer()
                // closes the listener, which makes accept() throw and leaves run() through the
                // catch.
                Socket socket = listener.accept();
                CpWebRunner runner = new CpWebRunner(socket);
                Thread thread = new Thread(runner);
                thread.start();
                allsocket.put(runner,1);
            }
            listener = null;
        } catch (Exception e) {
            Log.d("nvcharts", e.toString());
        }
    }

    public void stopServer() {
        CpNvApp.running = false;

        try {
            CpNmea.stopNmea();
            CpNvApp.running = false;
            listener.close();
            interrupt();
            // Closing each runner's streams ends its pending I/O, so CpWebRunner.running can fall
            // to 0 in the wait below. An exception at any step ends the sequence there.
            for (Map.Entry<CpWebRunner, Integer> entry : allsocket.entrySet()) {
                CpWebRunner x = entry.getKey();
                x.removed = true;
                x.istream.close();
                x.ostream.close();
            }
            sleep(10);
            while (CpWebRunner.running > 0)
            {
                try {  sleep(10); }
                catch (Exception e) { Log.d("nvcharts", e.toString()); }
            }
            allsocket.clear();
        } catch (Exception e) { Log.d("nvcharts", e.toString()); }
        Log.d("nvcharts", "web stopped");
    }

    /**
     * Needs run() to have created allsocket first. A failure closing one runner is logged, and the
     * rest are still closed.
     */
    public void killRunner() {
        for (Map.Entry<CpWebRunner,Integer> entry : allsocket.entrySet())
        {
            CpWebRunner x = entry.getKey();
            try {  x.server.close(); }
            catch (Exception e) { Log.d("nvcharts", e.toString()); }
        }
    }

}
