/*
 * Runs the ProxyService against a local HTTP server and checks both what the proxy serves on port
 * 8081 and the figures it reports through the bridge's "proxy" calls. The upstream has four paths:
 * /ch1 echoes its query, /gone answers 404, /big sends one byte more than the proxy's buffer
 * limit, and /slow blocks on a latch. mHits counts the requests that reach /ch1 and /slow, which
 * shows whether a body came from the cache or from upstream. Tests cover playing through the proxy
 * and its statistics, preparing into the cache, stopping a prepare, recording failures, and how
 * every call behaves once the service is gone.
 */
package com.brimeza.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brimeza.plugin.AppHarness;
import com.brimeza.plugin.BuildConfig;
import com.brimeza.plugin.ProxyService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyTest extends AppHarness {
    private HttpServer mUpstream;
    /**
     * Shared by the /ch1 and /slow handlers, which run on the server's threads, hence the atomic
     * counter.
     */
    private final AtomicInteger mHits = new AtomicInteger();
    /**
     * Holds /slow's reply until a test counts it down. The 10-second wait bounds how long a
     * handler can hang.
     */
    private final CountDownLatch mSlow = new CountDownLatch(1);
    private ServiceController<ProxyService> mProxy;

    @Before
    public void startUpstreamAndProxy() throws IOException {
        mUpstream = server();
        mUpstream.createContext("/ch1", exchange -> {
            mHits.incrementAndGet();
            reply(exchange, 200, "video/mp2t", ("ch1 " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
        });
        mUpstream.createContext("/gone", exchange -> reply(exchange, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8)));
        // One byte over getBufferMax(), so preparing this body must fail instead of being cached.
        mUpstream.createContext("/big", exchange -> reply(exchange, 200, "video/mp2t", new byte[(int) ProxyService.getBufferMax() + 1]));
        mUpstream.createContext("/slow", exchange -> {
            mHits.incrementAndGet();
            try {
                mSlow.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply(exchange, 200, "video/mp2t", "slow".getBytes(StandardCharsets.UTF_8));
        });
        // The proxy is created after the upstream contexts exist, so every test starts with both
        // running.
        mProxy = Robolectric.buildService(ProxyService.class).create();
    }

    @After
    public void stopProxy() {
        // Releases any /slow request still waiting, so no server thread is left blocked after the
        // test.
        mSlow.countDown();
        // The service may already have been destroyed by the test itself, as in
        // withoutTheServiceEveryCallIsEmpty, and is only destroyed again if it is still loaded.
        if (ProxyService.isLoaded) {
            mProxy.destroy();
        }
    }

    private String upstream(String path) {
        return address(mUpstream, path);
    }

    private static String encode(String url) throws IOException {
        return URLEncoder.encode(url, "UTF-8");
    }

    /**
     * Fetches an address as the player does: status, type and body.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // For statuses of 400 and above the body is in the error stream, because getInputStream
        // throws for them. A missing stream counts as an empty body.
        try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            // The result reads as "status type body", for example "404 text/plain gone".
            return status + " " + connection.getContentType() + " " + (stream == null ? "" : IOUtils.toString(stream, "UTF-8"));
        }
    }

    private JsonArray json(String method) {
        // Proxy list calls answer JSON arrays as text. They are parsed here so entries can be
        // inspected.
        return JsonParser.parseString(bridge.get("proxy", method)).getAsJsonArray();
    }

    private String cached() {
        // Each cache entry becomes "url=size", separated by spaces and trimmed. An empty cache
        // gives "".
        StringBuilder cache = new StringBuilder();
        for (JsonElement element : json("cache")) {
            JsonObject entry = element.getAsJsonObject();
            cache.append(entry.get("url").getAsString()).append('=').append(entry.get("size").getAsLong()).append(' ');
        }
        return cache.toString().trim();
    }

    @Test
    public void streamsPlayThroughTheProxyAndItsFiguresFollow() throws Exception {
        bridge.set("play", upstream("/ch1.m3u8?a=1"));
        // The proxied HLS address drops ".m3u8" from the inner URL, and fetching it returns the
        // upstream type and body unchanged.
        assertEquals("http://127.0.0.1:8081/tbplay.m3u8?url=" + encode(upstream("/ch1?a=1")), played("android-hw"));
        assertEquals("200 video/mp2t ch1 a=1", fetch(played("android-hw")));

        bridge.set("play", upstream("/ch1?b=2&proxy=2"));
        // With proxy=2 the upstream sees only b=2, which shows the proxy parameter was removed
        // before forwarding.
        assertEquals("200 video/mp2t ch1 b=2", fetch(played("android-hw")));
        // Upstream failures pass through with their own status, type and body.
        assertEquals("404 text/plain gone", fetch("http://127.0.0.1:8081/tbplay?url=" + encode(upstream("/gone"))));

        // Chunks lists every upstream address fetched, in order, including the one that answered
        // 404.
        assertEquals(Arrays.asList(upstream("/ch1?a=1"), upstream("/ch1?b=2"), upstream("/gone")),
                new Gson().fromJson(bridge.get("proxy", "chunks"), List.class));
        JsonArray bandwidths = json("bandwidths");
        assertEquals(3, bandwidths.size());
        long sum = 0;
        for (JsonElement bandwidth : bandwidths) {
            assertTrue(bandwidth.getAsLong() > 0);
            sum += bandwidth.getAsLong();
        }
        assertEquals(String.valueOf(bandwidths.get(2).getAsLong()), bridge.get("proxy", "bandwidth"));
        // The average is the integer mean of the recorded bandwidths. Values 10, 20 and 31 would
        // give 61 / 3 = 20.
        assertEquals(String.valueOf(sum / 3), bridge.get("proxy", "average"));
        assertEquals(BuildConfig.VERSION_NAME, bridge.get("proxy", "version_name"));
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), bridge.get("proxy", "version_code"));

        // Clear takes an empty argument and resets chunks, bandwidths and the average.
        bridge.set("proxy", "clear", "");
        assertEquals("[]", bridge.get("proxy", "chunks"));
        assertEquals("[]", bridge.get("proxy", "bandwidths"));
        assertEquals("0", bridge.get("proxy", "average"));
    }

    @Test
    public void preparedStreamsPlayFromTheCache() throws Exception {
        String url = upstream("/ch1?token=1");
        bridge.set("prepare", url);
        // Prepare downloads in the background, so the test waits until the cache lists an entry.
        await(() -> !cached().isEmpty());
        // The cached size is the body length: "ch1 token=1" is 11 bytes.
        assertEquals(url + "=" + "ch1 token=1".length(), cached());
        assertEquals(String.valueOf("ch1 token=1".length()), bridge.get("proxy", "buffer_current"));
        assertEquals(String.valueOf(ProxyService.getBufferMax()), bridge.get("proxy", "buffer_max"));
        assertEquals("200 video/mp2t ch1 token=1", fetch("http://127.0.0.1:8081/tbplay?url=" + encode(url)));
        // A single hit proves the fetch through tbplay was served from the cache.
        assertEquals(1, mHits.get());

        // with the token ignored, another token finds the same body
        bridge.set("ignoreQuerys", "token");
        assertEquals("token", bridge.get("proxy", "ignoreQuerys"));
        // Removing the prepared address empties the cache, so the next prepare must download again
        // under the new ignore rule.
        bridge.set("removePrepare", url);
        assertEquals("", cached());
        bridge.set("prepare", url);
        await(() -> !cached().isEmpty());
        // The body still shows token=1, so the request with token=2 was answered from the cache.
        assertEquals("200 video/mp2t ch1 token=1", fetch("http://127.0.0.1:8081/tbplay?url=" + encode(upstream("/ch1?token=2"))));

        bridge.set("proxy", "clear", "");
        assertEquals("", cached());
        assertEquals("0", bridge.get("proxy", "buffer_current"));
        // after a clear, a prepare fetches again
        bridge.set("prepare", url);
        await(() -> !cached().isEmpty());
        // Three hits, one for each prepare. Neither tbplay fetch reached upstream.
        assertEquals(3, mHits.get());
    }

    @Test
    public void stoppedPreparesKeepNothingUntilStartedAgain() throws Exception {
        String url = upstream("/slow");
        bridge.set("prepare", url);
        // Waiting for the hit makes sure the download has started before it is stopped.
        await(() -> mHits.get() == 1);
        bridge.set("stopPrepare", url);
        mSlow.countDown();
        // Once released, the fetch is still recorded as a chunk, but its body is not kept in the
        // cache.
        await(() -> json("chunks").size() == 1);
        assertEquals("", cached());

        // what is stopped and not held downloads again
        bridge.set("prepare", "");
        await(() -> !cached().isEmpty());
        // The body "slow" is 4 bytes.
        assertEquals(url + "=4", cached());
        assertEquals(2, mHits.get());
    }

    @Test
    public void failuresAreRecordedAsErrors() throws Exception {
        String refused = "http://127.0.0.1:1/ch1";
        // Port 1 refuses the connection, so the proxy answers 502 with an empty plain-text body.
        assertEquals("502 text/plain ", fetch("http://127.0.0.1:8081/tbplay?url=" + encode(refused)));
        bridge.set("play", "http://tv.example/films/a.torrent");
        // The torrent endpoint answers 501 with an empty plain-text body.
        assertEquals("501 text/plain ", fetch(played("android-vlc")));
        String big = upstream("/big");
        bridge.set("prepare", big);
        // The three failures (refused, torrent and oversized prepare) are awaited as errors,
        // because the prepare fails in the background.
        await(() -> json("errors").size() == 3);
        assertEquals("", cached());

        JsonArray errors = json("errors");
        // Errors keep the original addresses in the order the failures happened, each with a
        // non-empty message.
        assertEquals(refused, errors.get(0).getAsJsonObject().get("url").getAsString());
        assertEquals("http://tv.example/films/a.torrent", errors.get(1).getAsJsonObject().get("url").getAsString());
        assertEquals(big, errors.get(2).getAsJsonObject().get("url").getAsString());
        for (JsonElement error : errors) {
            assertFalse(error.getAsJsonObject().get("error").getAsString().isEmpty());
        }
        bridge.set("proxy", "clear", "");
        assertEquals("[]", bridge.get("proxy", "errors"));
    }

    @Test
    public void withoutTheServiceEveryCallIsEmpty() throws Exception {
        mProxy.destroy();
        // With the service destroyed, the bridge no longer offers "proxy". Every method must
        // answer "" and accept a set without throwing.
        assertFalse(bridge.has("proxy"));
        for (String method : ProxyManager.METHODS) {
            assertEquals(method, "", bridge.get("proxy", method, upstream("/ch1")));
            bridge.set("proxy", method, upstream("/ch1"));
        }
        // The static getters fall back to empty values: "" and an empty JSON array.
        assertEquals("", ProxyService.getIgnoreQuerys());
        assertEquals("[]", ProxyService.getCacheJSON());
        bridge.set("play", upstream("/ch1.m3u8"));
        // Playback then uses the original address instead of rewriting it to the proxy.
        assertEquals(upstream("/ch1.m3u8"), played("android-hw"));
        try {
            // Nothing listens on 8081 any more, so connecting must fail with ConnectException.
            fetch("http://127.0.0.1:8081/tbplay?url=" + encode(upstream("/ch1")));
            fail("the proxy still listens");
        } catch (ConnectException expected) {
        }
    }
}
