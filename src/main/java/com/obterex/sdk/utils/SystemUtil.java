/*
 * Network checks: a synchronous look at the device's active connection through the current
 * activity, and an asynchronous TCP connect test that reports through pingCallBack.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SystemUtil {
    private static final int PING_TIMEOUT_MS = 3000;

    public interface pingCallBack {
        void connect(boolean isConnected);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) ContextUtils.getCurrentActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network at all.
        return info != null && info.isConnected();
    }

    /** Reports on a worker thread whether host ("name" or "name:port", port 80 by default) accepts a connection. */
    public static void ping(final pingCallBack callBack, final String host) {
        // Each call starts a new thread, and the callback runs on that thread rather than the main
        // thread, so callers must post UI work themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Splits at the last colon: host:8080 gives host and port 8080, and a bare host
                // gives port 80.
                int colon = host.lastIndexOf(':');
                String name = colon < 0 ? host : host.substring(0, colon);
                int port = colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1));
                boolean connected;
                try (Socket socket = new Socket()) {
                    // Any failure, including refusal or no answer within 3000 ms, reports false,
                    // and the socket is closed either way.
                    socket.connect(new InetSocketAddress(name, port), PING_TIMEOUT_MS);
                    connected = true;
                } catch (Exception e) {
                    connected = false;
                }
                callBack.connect(connected);
            }
        }).start();
    }
}
