package com.brimeza.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The start example: the app started in its host, Robolectric, as a device starts it, printing
 * the address of the page and the managers that the page gets. With -Dnetwork=off the device
 * starts without a network, which comes back after a while.
 */
public class StartExample extends AppHarness {
    @Override
    protected boolean connected() {
        // Starts offline only with -Dnetwork=off.
        return !"off".equals(System.getProperty("network"));
    }

    @Test
    public void run() {
        // Robolectric records the started service without running it, so it is built here from the
        // recorded intent.
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class,
                shadowOf(activity).getNextStartedService()).create();
        System.out.println("page: " + lastUrl());
        if (!connected()) {
            setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
            // One interval on the main looper lets the pending reconnect run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.RECONNECT_INTERVAL));
            System.out.println("network is back, page: " + lastUrl());
        }
        System.out.println("tbplayer.managers(): " + bridge.managers());
        System.out.println("proxy: " + (ProxyService.isLoaded ? "listening on " + Constants.PROXY_LOCATION : "not running"));
        // Destroyed so the proxy stops listening after the run.
        proxy.destroy();
    }
}
