/*
 * Runs each request on a new thread of its own. That thread opens the address with the app's user
 * agent, reads the whole body as UTF-8, and calls the callback with the caller's id on the same
 * worker thread. When an IOException occurs, it is printed and the callback gets an empty string
 * instead.
 */
package com.brimeza.plugin.utils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches an address off the UI thread and hands its body on; a failed fetch answers an empty
 * body.
 */
public class AsyncClient {
    public interface OnResponse {
        void onResponse(String id, String data);
    }

    public static void makeRequest(final String uri, final String id, final OnResponse onResponse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = "";
                try {
                    URLConnection connection = new URL(uri).openConnection();
                    connection.setRequestProperty("User-Agent", Utils.getUserAgent());
                    try (InputStream stream = connection.getInputStream()) {
                        data = IOUtils.toString(stream, "UTF-8");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached after success and after an IOException alike. It runs on the worker
                // thread, not the UI thread.
                onResponse.onResponse(id, data);
            }
        }).start();
    }
}
