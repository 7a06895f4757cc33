/*
 * Drives MainActivity through its start path and its failures. It covers what loads first and how
 * a missing network or a failed page leads to the network-problem asset. It also covers timed
 * retries that ready ends, stored orientation, the back and menu keys, and swipes on the web view
 * that become page events. Retries are made to run by advancing the paused main looper by one
 * Constants.RECONNECT_INTERVAL instead of by waiting.
 */
package com.brimeza.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

public class StartTest extends AppHarness {
    /**
     * These tests hold only while Constants.CHECK_CUSTOM accepts CUSTOM_MIDDLEWARE_SERVER, since
     * loadMiddleware builds the address from that server only then.
     */
    private static final String MIDDLEWARE = "http://" + Constants.CUSTOM_MIDDLEWARE_SERVER + "/" + Constants.MIDDLEWARE_PATH;
    /**
     * The last URL that a successful tryLoadAssets leaves behind: the asset prefix joined to the
     * file name.
     */
    private static final String NETWORK_PROBLEM = ExWebView.FILE_ANDROID_ASSET + Constants.NETWORK_PROBLEM_URL;

    private void waitReconnect() {
        // Advances the main looper clock by exactly one interval, which runs the one posted retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.RECONNECT_INTERVAL));
    }

    @Test
    public void startLoadsTheMiddlewareWithAllManagersAndTheProxy() throws IOException {
        // Both pages the activity loads from assets must be present among them.
        assertTrue(Arrays.asList(activity.getAssets().list("")).containsAll(
                Arrays.asList(Constants.LOADING_URL, Constants.NETWORK_PROBLEM_URL)));
        assertEquals(MIDDLEWARE, lastUrl());
        assertEquals(new HashSet<>(Arrays.asList("device", "files", "network", "packages", "player",
                        "proxy", "request", "settings", "system", "adcolony")),
                new HashSet<>(Arrays.asList(new Gson().fromJson(bridge.managers(), String[].class))));
        assertEquals(ProxyService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // a page that is not among the assets is not loaded
        assertFalse(webView.tryLoadAssets(activity, "missing.html"));
        // The address is unchanged, so a failed tryLoadAssets made no load at all.
        assertEquals(MIDDLEWARE, lastUrl());
    }

    @Test
    public void withoutNetworkItRetriesUntilTheMiddlewareLoads() {
        // Rebuilding the activity while offline turns onCreate's loadMiddleware into
        // networkProblem.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, false);
        start();
        assertEquals(NETWORK_PROBLEM, lastUrl());
        waitReconnect();
        // Still offline after one interval, so the retry fails again and posts the next one.
        assertEquals(NETWORK_PROBLEM, lastUrl());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        waitReconnect();
        // Once the network is connected, the next retry loads the middleware.
        assertEquals(MIDDLEWARE, lastUrl());
    }

    @Test
    public void aFailedPageRetriesAndReadyEndsTheRetries() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A load error is simulated by calling the client that onCreate set.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", MIDDLEWARE);
        assertEquals(NETWORK_PROBLEM, lastUrl());
        waitReconnect();
        // The network is connected, so the retry after one interval loads the middleware.
        assertEquals(MIDDLEWARE, lastUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", MIDDLEWARE);
        // ready comes after the error and removes the retry it posted, so after the interval the
        // problem page is still shown.
        bridge.set("ready");
        waitReconnect();
        assertEquals(NETWORK_PROBLEM, lastUrl());
    }

    @Test
    public void orientationIsRequestedAndKeptForTheNextStart() {
        // With no orientation stored at the first start, sensor orientation is requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        bridge.set("orientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The new activity requests landscape too, which shows that the value was stored and not
        // only applied.
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        bridge.set("orientation", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // auto matches neither known value, so sensor orientation is requested.
        bridge.set("orientation", "auto");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void backAndMenuKeysReachThePageAndBackFinishesWhenAllowed() {
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The menu key reaches the page as a keydown.navigation event carrying the key code shown.
        assertTrue(lastScript().contains("$.Event(\"keydown.navigation\"); e.keyCode = 32;"));

        bridge.set("canFinish", "0");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(lastScript().contains("e.keyCode = 8;"));
        // With canFinish set to 0, the back key only goes to the page.
        assertFalse(activity.isFinishing());

        bridge.set("canFinish", "1");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    private void swipe(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        // One gesture: down at the start, a move through the midpoint and up at the end, 10 ms
        // apart and sharing one down time.
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, (fromY + toY) / 2, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void swipesReachThePage() {
        // A 200-pixel move from right to left reads as left. The next three swipes cover the other
        // directions.
        swipe(300, 200, 100, 200);
        assertEquals("$(document).trigger(\"swipe\", \"left\");", lastScript());
        swipe(100, 200, 300, 200);
        assertEquals("$(document).trigger(\"swipe\", \"right\");", lastScript());
        swipe(200, 300, 200, 100);
        assertEquals("$(document).trigger(\"swipe\", \"up\");", lastScript());
        swipe(200, 100, 200, 300);
        assertEquals("$(document).trigger(\"swipe\", \"down\");", lastScript());

        int before = scripts().size();
        // A move of 30 by 20 pixels adds no script, so this short move is not taken as a swipe.
        swipe(200, 200, 230, 220);
        assertEquals(before, scripts().size());
    }
}
