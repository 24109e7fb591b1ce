/*
 * Runs forever as a background thread that pings a UDP server, with a one-second pause between
 * passes. It sets CpNvApp.online to 1 when a reply arrives and to 0 whenever a step throws.
 */
package com.brisazo.nvcharts;

import android.net.TrafficStats;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CpPing extends Thread{
    DatagramSocket socket = null;
    DatagramPacket pout;
    DatagramPacket pin;
    byte[] dout;
    byte[] din;
    InetSocketAddress serverAddress = null;

    @Override
    public void run() {
        while (true) {
            try {
                // The socket is built lazily and rebuilt after every failure. The 5000 ms receive
                // timeout makes a missing reply throw, which closes the socket and marks the app
                // offline.
                if (socket == null) {
                    socket = new DatagramSocket(7000);
                    TrafficStats.setThreadStatsTag(1005);
                    socket.setReuseAddress(true);
                    serverAddress = new InetSocketAddress("www.app.seacharts.example", 7000);
                    dout = "ping".getBytes();
                    pout = new DatagramPacket(dout, dout.length);
                    din = new byte[16];
                    pin = new DatagramPacket(din, din.length);
                    socket.setSoTimeout(5000);
                }
                if (serverAddress.isUnresolved()) {
                    serverAddress = new InetSocketAddress("www.app.seacharts.example", 7000);
                } else {
                    // An unconnected socket is connected on one pass and used from the next, so
                    // the first ping goes out about a second after setup.
                    if (socket.isConnected()) {
                        socket.send(pout);
                        socket.receive(pin);
                        if (pin.getLength() > 0) {
                            // Replies longer than the 16-byte buffer are cut off, and the whole
                            // buffer is decoded for the log.
                            byte ba[] = pin.getData();
                            String s = new String (ba, StandardCharsets.UTF_8);
                            Log.d("ping", s);
                            CpNvApp.online = 1;
                        }
                    }
                    else
                        socket.connect(serverAddress.getAddress(), 7000);
                }
            } catch (Exception e) {
                Log.e("ping", e.toString());
                if (socket != null) socket.close();
                socket = null;
                CpNvApp.online = 0;
            }
            try {
                sleep(1000);
            } catch (Exception e) { /* keep pinging */ }
        }
    }
}
