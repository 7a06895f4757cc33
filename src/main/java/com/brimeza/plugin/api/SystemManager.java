/*
 * Carries out device-level commands for the page, each selected by name in set or get. Most
 * actions post to the UI thread through runOnUiThread before touching the WebView, starting an
 * activity or showing a toast. update instead downloads on its own thread and reports progress as
 * document events. The manager keeps two pieces of state: the canFinish flag the page sets and
 * reads back, and a wake lock driven by setScreenLock, which set never calls.
 */
package com.brimeza.plugin.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.Constants;
import com.brimeza.plugin.MainActivity;
import com.brimeza.plugin.utils.Logcat;
import com.brimeza.plugin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SystemManager extends AbstractManager {
    public static final String NAME = "system";

    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_CLEAR_CACHE = "clearCache";
    public static final String METHOD_SYSTEM_SETTINGS = "systemSettings";
    public static final String METHOD_CAN_FINISH = "canFinish";
    public static final String METHOD_SEND_STATUS = "sendStatus";
    public static final String METHOD_ALERT = "alert";
    public static final String METHOD_OPEN_URL = "openUrl";
    public static final String METHOD_SHARE = "share";
    public static final String METHOD_CAN_SHARE = "canShare";

    public static final String[] METHODS = {
            METHOD_UPDATE,
            METHOD_CLEAR_CACHE,
            METHOD_CAN_FINISH,
            METHOD_SEND_STATUS,
            METHOD_ALERT,
            METHOD_OPEN_URL,
            METHOD_SYSTEM_SETTINGS,
            METHOD_SHARE,
    };

    /**
     * Created on the first setScreenLock call and set back to null on each unlock, so every lock
     * after an unlock gets a new WakeLock.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Starts true and changes only through setCanFinish; get("canFinish") reports it as "1" or
     * "0".
     */
    private boolean mCanFinish = true;

    final private MainActivity mActivity;
    final private WebView mWebView;

    public SystemManager(MainActivity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
    }

    public String name() {
        return NAME;
    }

    @Override
    public boolean has(String param, String value) {
        if (param != null)
            return Arrays.asList(METHODS).contains(param);

        return true;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    /**
     * Only canFinish is readable; every other name gives "", and value is ignored.
     */
    @Override
    public String get(String param, String value) {
        if (param == null) return "";

        if (param.equals(METHOD_CAN_FINISH))
            return isCanFinish() ? "1" : "0";

        return "";
    }

    @Override
    public void set(String param, String value) {

        if (param == null) return;

        // These three run even when value is null; sendStatus passes the null on to Logcat.send.
        if (param.equals(METHOD_CLEAR_CACHE)) {
            clearCache();
        } else if (param.equals(METHOD_SYSTEM_SETTINGS)) {
            openNetwork();
        } else if (param.equals(METHOD_SEND_STATUS)) {
            sendStatus(value);
        } else {

            // Every remaining command needs an argument, so a null value does nothing.
            if (value == null) return;

            if (param.equals(METHOD_UPDATE))
                update(value);
            else if (param.equals(METHOD_CAN_FINISH))
                setCanFinish(value.equals("1"));
            else if (param.equals(METHOD_ALERT))
                toast(value);
            else if (param.equals(METHOD_OPEN_URL))
                openUrl(value);
            else if (param.equals(METHOD_SHARE))
                share(value);
        }
    }

    /**
     * clearCache(true) also removes the WebView's on-disk cache files, and the call is posted to
     * the UI thread, where WebView methods must run.
     */
    public void clearCache() {
        Log.d(NAME, "clearCache");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.clearCache(true);
            }
        });
    }

    /**
     * Parses url into an ACTION_VIEW intent, so the system picks the app that handles its scheme,
     * such as a browser for https.
     */
    public void openUrl(String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
            }
        });
    }

    public void openNetwork() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * Sends text as text/plain through ACTION_SEND, started directly without Intent.createChooser.
     */
    private void share(String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.setType("text/plain");
                mActivity.startActivity(share);
            }
        });
    }

    public void setCanFinish(boolean canFinish) {
        Log.d(NAME, "setCanFinish " + canFinish);
        mCanFinish = canFinish;
    }

    public boolean isCanFinish() {
        return mCanFinish;
    }

    /**
     * Downloads on a new thread to Constants.PLUGIN_APK. Progress, completion and failure reach
     * the page as "update" document events carrying "progress", "complete" or "error". The install
     * intent is sent only after a successful download.
     */
    public void update(final String urlUpdate) {
        Log.d(NAME, "update: " + urlUpdate);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File apkFile = Utils.downloadUpdate(urlUpdate, Constants.PLUGIN_APK, (int progress) -> {
                        mActivity.runOnUiThread(() -> getCallback().jsDocumentTrigger(METHOD_UPDATE, "progress", progress));
                    });
                    mActivity.runOnUiThread(() -> getCallback().jsDocumentTrigger(METHOD_UPDATE, "complete"));

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apkFile), Constants.VND_PACKAGE);
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(install);
                } catch (IOException e) {
                    e.printStackTrace();
                    mActivity.runOnUiThread(() -> getCallback().jsDocumentTrigger(METHOD_UPDATE, "error"));
                }
            }
        }).start();
    }

    public void setScreenLock(boolean lockScreen) {
        Log.d(NAME, "setScreenLock = " + lockScreen);
        if (mWakeLock == null) {
            // FULL_WAKE_LOCK keeps the screen and keyboard light on at full brightness while held.
            mWakeLock = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, NAME);
            // One release frees the lock, however often it was acquired
            mWakeLock.setReferenceCounted(false);
        }

        // acquire has no timeout, so the lock stays held until setScreenLock(false).
        if (lockScreen)
            mWakeLock.acquire();
        else {
            // The isHeld check skips release when the lock was never acquired.
            if (mWakeLock.isHeld())
                mWakeLock.release();

            mWakeLock = null;
        }
    }


    public void sendStatus(String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logcat.send(mActivity, text);
            }
        });
    }

    public void toast(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty text shows nothing; otherwise the toast stays up for LENGTH_LONG.
                if (text != null && !text.isEmpty()) {
                    Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

}
