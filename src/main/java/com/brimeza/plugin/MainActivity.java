/*
 * Builds the screen, registers the managers on one JavaScriptBridge, starts ProxyService, and then
 * tries to load the middleware page. Whenever no network is connected, or a page reports a load
 * error, networkProblem shows the local network-problem asset and posts loadMiddleware again after
 * Constants.RECONNECT_INTERVAL. The retries keep going until ready() cancels the pending one. Only
 * four managers are kept in fields, because the lifecycle callbacks call them. The back and menu
 * keys are handed to the page as script key events.
 */
package com.brimeza.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brimeza.plugin.api.AdColonyManager;
import com.brimeza.plugin.api.DeviceManager;
import com.brimeza.plugin.api.FilesManager;
import com.brimeza.plugin.api.NetworkManager;
import com.brimeza.plugin.api.PackagesManager;
import com.brimeza.plugin.api.PlayerManager;
import com.brimeza.plugin.api.ProxyManager;
import com.brimeza.plugin.api.RequestManager;
import com.brimeza.plugin.api.SettingsManager;
import com.brimeza.plugin.api.SystemManager;
import com.brimeza.plugin.utils.AndroidBug5497Workaround;
import com.brimeza.plugin.utils.Preference;

/**
 * Full-screen web view over the video surface: it loads the middleware page and hands it the
 * managers through the JS bridge.
 */
public class MainActivity extends Activity {
    /**
     * Created while the activity is being constructed on the main thread, so the retries it posts
     * run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * A single Runnable instance, so that removeCallbacks can cancel exactly the pending retry.
     */
    private final Runnable mReconnect = new Runnable() {
        public void run() {
            loadMiddleware();
        }
    };

    private ExWebView mWebView;
    private NetworkManager mNetworkManager;
    private AdColonyManager mAdColonyManager;
    private PlayerManager mPlayerManager;
    private SystemManager mSystemManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before any view exists, so the first frame already has the stored orientation.
        requestOrientation(Preference.getOrientation());

        // The video surface lies behind the page, which turns transparent while a video plays.
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        mWebView = new ExWebView(this);
        // FrameLayout's default layout params fill it
        layout.addView(surfaceView);
        // Added second so it draws above the surface. AppHarness relies on this order when it
        // takes child 1 as the web view.
        layout.addView(mWebView);
        setContentView(layout);
        AndroidBug5497Workaround.assistActivity(this);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Any reported load error leads to the same place as a missing network: the problem page
        // and a new retry.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                networkProblem();
            }
        });

        mNetworkManager = new NetworkManager(this);
        mAdColonyManager = new AdColonyManager(this);
        mPlayerManager = new PlayerManager(this, mWebView, surfaceView);
        mSystemManager = new SystemManager(this, mWebView);

        JavaScriptBridge bridge = new JavaScriptBridge(mWebView);
        bridge.addManager(new DeviceManager(this));
        bridge.addManager(new FilesManager());
        bridge.addManager(mNetworkManager);
        bridge.addManager(new PackagesManager(this));
        bridge.addManager(mPlayerManager);
        bridge.addManager(new ProxyManager());
        bridge.addManager(new RequestManager(this));
        bridge.addManager(new SettingsManager());
        bridge.addManager(mSystemManager);
        bridge.addManager(mAdColonyManager);
        // Registered before any load is requested, so both the loading page and the middleware
        // find the object.
        mWebView.addJavascriptInterface(bridge, Constants.JS_OBJECT);

        startService(new Intent(this, ProxyService.class));

        // The loading asset is requested first and the middleware load follows at once, so the
        // loading page shows only until that load takes over.
        mWebView.tryLoadAssets(this, Constants.LOADING_URL);
        loadMiddleware();
    }

    private void loadMiddleware() {
        // getActiveNetworkInfo gives null when no network is active, and both null and a
        // not-connected network count as offline.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            networkProblem();
            return;
        }
        String server = Constants.CHECK_CUSTOM(Constants.CUSTOM_MIDDLEWARE_SERVER)
                ? Constants.CUSTOM_MIDDLEWARE_SERVER : Constants.DEFAULT_MIDDLEWARE_SERVER;
        mWebView.loadUrl("http://" + server + "/" + Constants.MIDDLEWARE_PATH);
    }

    private void networkProblem() {
        mWebView.tryLoadAssets(this, Constants.NETWORK_PROBLEM_URL);
        // Removing first keeps at most one retry pending, even when a failed check and a load
        // error both arrive.
        mHandler.removeCallbacks(mReconnect);
        mHandler.postDelayed(mReconnect, Constants.RECONNECT_INTERVAL);
    }

    /**
     * Called by the page once it is up; ends the retries.
     */
    public void ready() {
        // Only the pending retry is cancelled. A later load error still posts a new one.
        mHandler.removeCallbacks(mReconnect);
    }

    /**
     * Matching is exact and case-sensitive. Any other string, null included, selects sensor
     * orientation, as "auto" does in the tests.
     */
    private void requestOrientation(String orientation) {
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public void setOrientation(String orientation) {
        requestOrientation(orientation);
        // Stored as well as applied, so a later onCreate requests the same orientation again, as
        // StartTest checks.
        Preference.setSetting("orientation", orientation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity only when SystemManager allows it; otherwise the page
            // gets it as its back key. Both branches return true, so the platform's own back
            // handling never runs.
            if (mSystemManager.isCanFinish()) {
                finish();
            } else {
                mWebView.jsDocumentKeyDown(Constants.KEYCODE_BACK);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key reaches the page as its tools key. Any other key goes to the default
            // handling below.
            mWebView.jsDocumentKeyDown(Constants.KEYCODE_TOOLS);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNetworkManager.resume();
        mAdColonyManager.resume();
        mPlayerManager.resume();
        // Paired with setScreenLock(false) in onPause.
        mSystemManager.setScreenLock(true);
    }

    @Override
    protected void onPause() {
        mNetworkManager.pause();
        mPlayerManager.stop();
        mSystemManager.setScreenLock(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change reapplies the player's current fullscreen state to the new size.
        mPlayerManager.updateSize(mPlayerManager.isFullscreen());
    }
}
