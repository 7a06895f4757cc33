/*
 * Puts each test into a fresh Robolectric app. Before every test it sets http.agent and
 * android_id, makes the active network wifi (connected unless connected() says otherwise), then
 * builds MainActivity and picks out its layout, web view and bridge. A SurfaceView shadow gives
 * the video surface a real Surface. The helpers read back what the app did from Robolectric's log
 * and the web view shadow, and they run the main looper while worker threads finish. They also
 * provide loopback HTTP servers, which are all stopped after each test.
 */
package com.brimeza.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a device would: MainApplication and MainActivity with a connected network, the
 * device's android_id and http.agent, and a video surface that is valid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ValidSurfaceView.class)
public abstract class AppHarness {
    @Implements(SurfaceView.class)
    public static class ValidSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
            // Created once per shadow, so repeated getSurface calls return the same Surface.
            private final Surface mSurface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return mSurface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }
    }

    protected static final String USER_AGENT = "Dalvik/2.1.0 (Linux; U; Android 15)";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected FrameLayout layout;
    protected ExWebView webView;
    protected JavaScriptBridge bridge;
    /**
     * Every server made by server() is recorded here so that stopServers can stop it.
     */
    private final List<HttpServer> mServers = new ArrayList<>();

    @Before
    public void startApp() {
        // Set before start() so the app can read them while it starts. The tests expect this
        // android_id back in upper case as the device id.
        System.setProperty("http.agent", USER_AGENT);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3d4");
        // A subclass that makes connected() false starts offline, which sends the activity
        // straight to the network-problem page.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, connected());
        start();
    }

    /**
     * Whether the device has a network when the app starts.
     */
    protected boolean connected() {
        return true;
    }

    @After
    public void stopServers() {
        for (HttpServer server : mServers) {
            // A delay of 0 stops each server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * May be called again within a test to build a new activity, as the offline and orientation
     * tests do. The fields then refer to that new activity.
     */
    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // android.R.id.content holds the FrameLayout that onCreate set. Its child 0 is the surface
        // and child 1 is the web view.
        layout = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (ExWebView) layout.getChildAt(1);
        // Looked up on the shadow under the same name the activity registered it with.
        bridge = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface(Constants.JS_OBJECT);
    }

    protected static NetworkInfo network(int type, int subtype, boolean connected) {
        // The flag sets both the detailed and the coarse state, so isConnected() follows it. The
        // true argument marks the network as available.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    protected static void setNetwork(int type, int subtype, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(network(type, subtype, connected));
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Every script that the app ran in the page, in order.
     */
    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // The log tag is Constants.PRE_TAG joined to "ExWebView". Only messages that start with
        // "JS: " count, and that prefix is cut off.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.PRE_TAG + "ExWebView")) {
            if (item.msg.startsWith("JS: ")) {
                scripts.add(item.msg.substring(4));
            }
        }
        return scripts;
    }

    protected static String lastScript() {
        List<String> scripts = scripts();
        // Gives an empty string when nothing has run, so a contains check fails instead of
        // throwing.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    /**
     * The address that the named player was last given.
     */
    protected static String played(String player) {
        String address = null;
        // Later lines overwrite earlier ones, so the last address wins. Either log form counts,
        // and null means the player was never given one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBPlayer/" + player)) {
            if (item.msg.startsWith("Play ")) {
                address = item.msg.substring("Play ".length());
            } else if (item.msg.startsWith("Set media for VLC : ")) {
                address = item.msg.substring("Set media for VLC : ".length());
            }
        }
        return address;
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows ten seconds of wall time. Once that passes with the condition still false, the
        // assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs work posted to the main thread, such as results handed over by worker
            // threads. The sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * An HTTP server of the test's own on loopback; the test adds its contexts.
     */
    protected HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, which address() reads back. The cached pool
        // lets several exchanges run at the same time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        mServers.add(server);
        return server;
    }

    protected static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server that there is no body, whereas 0 would start a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }
}
