/*
 * Stand-in for the app's stream-proxy module, which is built apart from this app and can't be had
 * here. Its stream engine is not rebuilt: while the service runs it answers on
 * Constants.PROXY_LOCATION with each stream whole, from its upstream or from the cache that a
 * prepare filled, and keeps the figures that the page reads through ProxyManager.
 */
package com.brimeza.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.brimeza.plugin.uri.URI;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import fi.iki.elonen.NanoHTTPD;

public class ProxyService extends Service {
    private static final String TAG = Constants.PRE_TAG + "Proxy";

    public static volatile boolean isLoaded = false;

    /**
     * Bytes; a body larger than this is not cached.
     */
    private static final long BUFFER_MAX = 8L * 1024 * 1024;
    private static final Gson GSON = new Gson();
    private static final ExecutorService sDownloads = Executors.newCachedThreadPool();

    private static class Entry {
        final int status;
        final String message;
        final String type;
        final byte[] body;

        Entry(int status, String message, String type, byte[] body) {
            this.status = status;
            this.message = message;
            this.type = type;
            this.body = body;
        }
    }

    private static class CacheJson {
        final String url;
        final long size;

        CacheJson(String url, long size) {
            this.url = url;
            this.size = size;
        }
    }

    private static class ErrorJson {
        final String url;
        final String error;

        ErrorJson(String url, String error) {
            this.url = url;
            this.error = error;
        }
    }

    /**
     * Bodies by their URL.
     */
    private static final Map<String, Entry> sCache = new LinkedHashMap<>();
    /**
     * Prepared URLs with their download; null while the download is stopped.
     */
    private static final Map<String, Future<?>> sPrepares = new LinkedHashMap<>();
    private static final List<String> sChunks = new ArrayList<>();
    private static final List<Long> sBandwidths = new ArrayList<>();
    private static final List<ErrorJson> sErrors = new ArrayList<>();
    private static String sIgnoreQuerys = "";

    private NanoHTTPD mServer;

    @Override
    public void onCreate() {
        super.onCreate();
        String[] location = Constants.PROXY_LOCATION.split(":");
        mServer = new NanoHTTPD(location[0], Integer.parseInt(location[1])) {
            @Override
            public Response serve(IHTTPSession session) {
                return ProxyService.serve(session);
            }
        };
        try {
            mServer.start();
            isLoaded = true;
        } catch (IOException e) {
            Log.e(TAG, "Can't listen on " + Constants.PROXY_LOCATION, e);
        }
    }

    @Override
    public void onDestroy() {
        isLoaded = false;
        mServer.stop();
        synchronized (ProxyService.class) {
            stopPrepares();
            sPrepares.clear();
            clearProxy();
            sIgnoreQuerys = "";
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        String path = session.getUri();
        String url = session.getParms().get("url");
        if (path.equals("/tbtorrent")) {
            addError(url, "no torrent engine");
            return respond(new Entry(501, "Not Implemented", NanoHTTPD.MIME_PLAINTEXT, new byte[0]));
        }
        if (!path.equals("/tbplay") && !path.equals("/tbplay.m3u8")) {
            // The proxy=2 form: the real host is in tbproxy, the rest of the address as it was.
            URI uri = URI.parse("http://" + Constants.PROXY_LOCATION + path + "?" + session.getQueryParameterString());
            String host = uri.popQuery("tbproxy", null);
            if (host == null) {
                return respond(new Entry(404, "Not Found", NanoHTTPD.MIME_PLAINTEXT, new byte[0]));
            }
            uri.setLocation(host);
            url = uri.toString();
        }
        Entry entry = cached(url);
        if (entry == null) {
            entry = fetch(url);
        }
        if (entry == null) {
            return respond(new Entry(502, "Bad Gateway", NanoHTTPD.MIME_PLAINTEXT, new byte[0]));
        }
        return respond(entry);
    }

    private static NanoHTTPD.Response respond(final Entry entry) {
        return NanoHTTPD.newFixedLengthResponse(new NanoHTTPD.Response.IStatus() {
            @Override
            public String getDescription() {
                return entry.status + " " + entry.message;
            }

            @Override
            public int getRequestStatus() {
                return entry.status;
            }
        }, entry.type, new ByteArrayInputStream(entry.body), entry.body.length);
    }

    /**
     * Fetches a URL from upstream, recording it in chunks and its speed in bandwidths; a failure
     * is recorded in errors and gives null.
     */
    private static Entry fetch(String url) {
        try {
            long start = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = stream == null ? new byte[0] : IOUtils.toByteArray(stream);
            long nanos = Math.max(1, System.nanoTime() - start);
            synchronized (ProxyService.class) {
                sChunks.add(url);
                sBandwidths.add(body.length * 8L * 1000000000L / nanos);
            }
            return new Entry(status, connection.getResponseMessage(), connection.getContentType(), body);
        } catch (Exception e) {
            addError(url, e.toString());
            return null;
        }
    }

    private static synchronized void addError(String url, String error) {
        Log.w(TAG, url + ": " + error);
        sErrors.add(new ErrorJson(url, error));
    }

    /**
     * The URL less the ignored queries, by which it is matched to a cached body.
     */
    private static synchronized String key(String url) {
        URI uri = URI.parse(url);
        for (String name : sIgnoreQuerys.split(",")) {
            uri.popQuery(name.trim(), null);
        }
        return uri.toString();
    }

    private static synchronized String cachedUrl(String url) {
        String key = key(url);
        for (String cached : sCache.keySet()) {
            if (key(cached).equals(key)) {
                return cached;
            }
        }
        return null;
    }

    private static synchronized Entry cached(String url) {
        String cached = cachedUrl(url);
        return cached == null ? null : sCache.get(cached);
    }

    private static void download(String url) {
        Entry entry = fetch(url);
        synchronized (ProxyService.class) {
            // Stopped or removed meanwhile
            if (entry == null || sPrepares.get(url) == null) {
                return;
            }
            if (entry.body.length > BUFFER_MAX) {
                addError(url, "larger than the buffer");
                return;
            }
            sCache.put(url, entry);
        }
    }

    private static synchronized void startPrepare(final String url) {
        sPrepares.put(url, sDownloads.submit(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }));
    }

    public static synchronized long getAverage() {
        long sum = 0;
        for (long bandwidth : sBandwidths) {
            sum += bandwidth;
        }
        return sBandwidths.isEmpty() ? 0 : sum / sBandwidths.size();
    }

    public static synchronized String getBandwidthsJSON() {
        return GSON.toJson(sBandwidths);
    }

    public static synchronized String getErrorsJSON() {
        return GSON.toJson(sErrors);
    }

    public static synchronized String getChunksJSON() {
        return GSON.toJson(sChunks);
    }

    public static long getBufferMax() {
        return BUFFER_MAX;
    }

    public static synchronized long getBufferCurrent() {
        long size = 0;
        for (Entry entry : sCache.values()) {
            size += entry.body.length;
        }
        return size;
    }

    public static synchronized long getCurrentBandwidth() {
        return sBandwidths.isEmpty() ? 0 : sBandwidths.get(sBandwidths.size() - 1);
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static synchronized String getCacheJSON() {
        List<CacheJson> cache = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : sCache.entrySet()) {
            cache.add(new CacheJson(entry.getKey(), entry.getValue().body.length));
        }
        return GSON.toJson(cache);
    }

    public static synchronized String getIgnoreQuerys() {
        return sIgnoreQuerys;
    }

    /**
     * Comma-separated query names that are left out when a URL is matched to its cached body.
     */
    public static synchronized void setIgnoreQuerys(String ignoreQuerys) {
        sIgnoreQuerys = ignoreQuerys;
    }

    public static synchronized void clearProxy() {
        sCache.clear();
        sChunks.clear();
        sBandwidths.clear();
        sErrors.clear();
        // A finished download holds nothing now, so a later prepare fetches again
        sPrepares.values().removeIf(download -> download != null && download.isDone());
    }

    public static synchronized void prepareProxy(String url) {
        if (sPrepares.get(url) == null) {
            startPrepare(url);
        }
    }

    /**
     * Starts again the listed downloads that are stopped and hold no body.
     */
    public static synchronized void startPrepares() {
        for (Map.Entry<String, Future<?>> prepare : sPrepares.entrySet()) {
            if (prepare.getValue() == null && cached(prepare.getKey()) == null) {
                startPrepare(prepare.getKey());
            }
        }
    }

    public static synchronized void stopPrepare(String url) {
        Future<?> download = sPrepares.get(url);
        if (download != null) {
            download.cancel(false);
            sPrepares.put(url, null);
        }
    }

    public static synchronized void stopPrepares() {
        for (String url : new ArrayList<>(sPrepares.keySet())) {
            stopPrepare(url);
        }
    }

    public static synchronized void removePrepare(String url) {
        stopPrepare(url);
        sPrepares.remove(url);
        sCache.remove(cachedUrl(url));
    }
}
