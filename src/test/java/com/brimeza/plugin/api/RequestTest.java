/*
 * Checks the bridge's HTTP and file requests against a local server whose /agent path echoes the
 * User-Agent header back as the body, which shows the app sends USER_AGENT. The sync test reads
 * the body directly from bridge.get, for an http address and for file addresses, and expects ""
 * once the server is stopped. The async test starts requests that return at once and later deliver
 * their body to a page function as a script, which is awaited through lastScript().
 */
package com.brimeza.plugin.api;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Environment;

import com.brimeza.plugin.AppHarness;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RequestTest extends AppHarness {
    private HttpServer mServer;

    @Before
    public void serveTheUserAgent() throws IOException {
        mServer = server();
        mServer.createContext("/agent", exchange -> reply(exchange, 200, "text/plain",
                ("agent: " + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void syncAnswersTheBodyOfHttpAndFileAddresses() throws IOException {
        String url = address(mServer, "/agent");
        assertEquals("agent: " + USER_AGENT, bridge.get("request", "sync", url));
        // "content" gives the same body as "request", "sync".
        assertEquals("agent: " + USER_AGENT, bridge.get("content", url));

        // files are read from the device's storage, not from the app's own folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File folder : new File[]{Environment.getExternalStorageDirectory(), activity.getFilesDir()}) {
            // The same file is written to both folders, so only the location decides whether it
            // can be read.
            Files.write(new File(folder, "page.json").toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        }
        // A file URI on external storage returns the file's text.
        assertEquals("{\"a\":1}", bridge.get("request", "sync", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "page.json")).toString()));
        // The identical file in the app's files folder returns "".
        assertEquals("", bridge.get("request", "sync", Uri.fromFile(new File(activity.getFilesDir(), "page.json")).toString()));

        mServer.stop(0);
        // Once the server is stopped, a failed sync request answers "" rather than an error.
        assertEquals("", bridge.get("request", "sync", url));
    }

    @Test
    public void asyncAnswersThroughThePageFunction() throws InterruptedException {
        String json = new Gson().toJson(new RequestManager.AsyncRequestJson("7", address(mServer, "/agent"), "onResponse"));
        // The async call answers the request id right away, and the body arrives later.
        assertEquals("7", bridge.get("request", "async", json));
        // The answer calls the function named in the request with "response:" plus the id and the
        // body as arguments.
        await(() -> lastScript().equals("onResponse(\"response:7\", \"agent: " + USER_AGENT + "\");"));

        // request:ID answers through the player's event function
        bridge.set("event", "onEvent");
        bridge.set("request:8", address(mServer, "/agent"));
        await(() -> lastScript().equals("onEvent(\"response:8\", \"agent: " + USER_AGENT + "\");"));

        // a failed fetch answers an empty body
        bridge.set("request:9", "http://127.0.0.1:1/none");
        await(() -> lastScript().equals("onEvent(\"response:9\", \"\");"));
    }
}
