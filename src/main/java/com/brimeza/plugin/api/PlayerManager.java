/*
 * Exposes video playback to the web page through named get and set methods: set dispatches
 * commands such as play, pause, stop and the preview calls, get answers status queries, and player
 * events go back to a JavaScript function the page registers with the event method. Playback runs
 * through one AbstractPlayer, which _play releases and rebuilds for each new URL and which draws
 * on a SurfaceView layered with the ExWebView. Preview mode shows the video in a page-given
 * rectangle by bringing the surface to the front, and leaving preview puts the web view back on
 * top. Most work that touches views or the player is posted with runOnUiThread, so mOpenUrl and
 * mPreviewMode change in the order those posts run.
 */
package com.brimeza.plugin.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.Constants;
import com.brimeza.plugin.ExWebView;
import com.brimeza.plugin.MainActivity;
import com.brimeza.plugin.ProxyService;
import com.brimeza.plugin.api.player.AbstractPlayer;
import com.brimeza.plugin.api.player.AbstractPlayer.Position;
import com.brimeza.plugin.api.player.AbstractPlayer.VideoAspect;
import com.brimeza.plugin.api.player.OnEventListener;
import com.brimeza.plugin.uri.URI;
import com.brimeza.plugin.utils.Preference;
import com.brimeza.plugin.utils.Utils;

import java.net.URLEncoder;
import java.util.Arrays;

public class PlayerManager extends AbstractManager implements OnEventListener {
    public static final String METHOD_PAUSE = "pause";
    public static final String METHOD_DECODERS = "decoders";
    public static final String METHOD_ASPECT = "aspect";
    public static final String METHOD_ASPECT_LIST = "aspectList";
    public static final String METHOD_READY = "ready";
    public static final String METHOD_FULLSCREEN = "fullscreen";
    public static final String METHOD_ORIENTATION = "orientation";
    public static final String METHOD_POSITION = "position";
    public static final String METHOD_CURRENT_POSITION = "currentPosition";
    public static final String METHOD_DURATION = "duration";
    public static final String METHOD_STOP = "stop";
    public static final String METHOD_PLAY = "play";
    public static final String METHOD_PLAYING = "playing";
    public static final String METHOD_PLAY_PREVIEW = "playPreview";
    public static final String METHOD_STOP_PREVIEW = "stopPreview";
    public static final String METHOD_SHOW_PREVIEW = "showPreview";
    public static final String METHOD_HIDE_PREVIEW = "hidePreview";
    public static final String METHOD_RESIZE_PREVIEW = "resizePreview";
    public static final String METHOD_VIDEO = "video";
    public static final String METHOD_EVENT = "event";
    public static final String METHOD_PLAY_EXTERNAL = "playExternal";
    public static final String METHOD_VOLUME = "volume";

    public static final String NAME = "player";
    /**
     * has reports a method as supported only when its name appears in this array, so a new METHOD_
     * constant must be added here as well as handled in get or set.
     */
    public static final String[] METHODS = {METHOD_PLAY, METHOD_PAUSE, METHOD_STOP,
            METHOD_PLAY_PREVIEW, METHOD_STOP_PREVIEW, METHOD_SHOW_PREVIEW, METHOD_HIDE_PREVIEW,
            METHOD_RESIZE_PREVIEW, METHOD_POSITION, METHOD_FULLSCREEN, METHOD_PLAYING, METHOD_CURRENT_POSITION,
            METHOD_DURATION, METHOD_DECODERS, METHOD_VIDEO, METHOD_EVENT, METHOD_ORIENTATION, METHOD_READY,
            METHOD_ASPECT, METHOD_ASPECT_LIST, METHOD_PLAY_EXTERNAL, METHOD_VOLUME
    };

    private final MainActivity mActivity;
    private final ExWebView mWebView;
    private final SurfaceView mSurfaceView;

    private boolean mFullscreen = false;
    /**
     * True while the surface is in front showing video in a page-given rectangle; set and cleared
     * inside UI-thread runnables, and read by playMain, playPreview and updateSize.
     */
    private boolean mPreviewMode = false;
    private AbstractPlayer mPlayer = null;
    /**
     * URL last handed to the player after proxy rewriting; resume replays it, and onFinished
     * clears it so resume does nothing after playback ends.
     */
    private String mCurrentPlayUrl = null;
    /**
     * URL as the page asked for it, before rewriting; playMain and playPreview compare the next
     * request with it to decide whether to move the running video between preview and main view
     * instead of reopening it. stop and stopPreview set it to an empty string.
     */
    private String mOpenUrl = null;

    /**
     * Name of the page's JavaScript callback, set through the event method; until it is set,
     * onEvent only logs an error.
     */
    private String mJSPlayerEventFunction = null;

    /**
     * Shape of the playPreview argument read by Utils.fromJSON; the values are in
     * density-independent units and playPreview scales them to pixels.
     */
    public static class PlayPreviewJson {
        public final String url;
        public final int w, h;
        public final int x, y;

        public PlayPreviewJson(String url, int x, int y, int h, int w) {
            this.url = url;
            this.x = x;
            this.y = y;
            this.h = h;
            this.w = w;
        }
    }

    /**
     * The same rectangle as PlayPreviewJson without a URL, read by resizePreview.
     */
    public static class ResizePreviewJson {
        public final int w, h;
        public final int x, y;

        public ResizePreviewJson(int x, int y, int h, int w) {
            this.x = x;
            this.y = y;
            this.h = h;
            this.w = w;
        }
    }

    public PlayerManager(MainActivity activity, ExWebView webview, SurfaceView surface) {
        this.mActivity = activity;
        this.mWebView = webview;
        this.mSurfaceView = surface;

        // A player is built at once with the decoder from preferences and no position, so get and
        // the playback commands have a player before the first play.
        mPlayer = AbstractPlayer.init(activity, Preference.getDecoder(), surface, this, null);
    }

    /**
     * Returns the running video to the main view without stopping it: the web view goes on top and
     * the player gets a null position.
     */
    private void exitPreview() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.bringToFront();
                mPreviewMode = false;
                mPlayer.setPosition(null);
            }
        });
    }

    private void playExternal(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An empty string resumes the current player; the URL already open in preview only leaves
     * preview, so the video keeps playing at main size; any other URL stops a running preview
     * first and then opens the new URL with no position.
     */
    private void playMain(String str) {
        if (TextUtils.isEmpty(str)) {
            play();
        } else {
            if (mOpenUrl != null && mOpenUrl.equals(str) && mPreviewMode) {
                exitPreview();
            } else {
                if (mPreviewMode) {
                    stopPreview();
                }
                play(str, null);
            }
        }
    }

    /**
     * Each pixel value is the JSON value times the display density, truncated by the int cast; for
     * example x 100 at density 2.0 gives left 200, and 101 at 1.5 gives 151.
     */
    private void playPreview(String str) {
        final PlayPreviewJson json = Utils.fromJSON(str, PlayPreviewJson.class);
        final Position pos = new Position();
        pos.width = (int) (json.w * Utils.getDensityFloat(mActivity));
        pos.height = (int) (json.h * Utils.getDensityFloat(mActivity));
        pos.left = (int) (json.x * Utils.getDensityFloat(mActivity));
        pos.top = (int) (json.y * Utils.getDensityFloat(mActivity));

        // Preview always uses BEST_FIT; setAspect posts to the UI thread, so it runs before the
        // play posted below.
        setAspect(VideoAspect.BEST_FIT);

        // If the same URL is already open outside preview, the video is only moved into the
        // rectangle rather than reopened.
        if (mOpenUrl != null && mOpenUrl.equals(json.url) && !mPreviewMode) {
            toPreview(pos);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // play runs inside this runnable, so the posts it and _play make run after
                    // this one ends; the surface is brought to front and mPreviewMode set before
                    // the player is rebuilt.
                    play(json.url, pos);
                    mSurfaceView.bringToFront();
                    mPreviewMode = true;
                }
            });
        }
    }

    private void ready() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.ready();
            }
        });
    }

    /**
     * Scales the rectangle the same way as playPreview and applies it to the current player
     * without reopening the URL; mPreviewMode is left as it is.
     */
    private void resizePreview(String str) {
        final ResizePreviewJson json = Utils.fromJSON(str, ResizePreviewJson.class);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Position pos = new Position();
                pos.width = (int) (json.w * Utils.getDensityFloat(mActivity));
                pos.height = (int) (json.h * Utils.getDensityFloat(mActivity));
                pos.left = (int) (json.x * Utils.getDensityFloat(mActivity));
                pos.top = (int) (json.y * Utils.getDensityFloat(mActivity));
                mPlayer.setAspect(VideoAspect.BEST_FIT);
                mPlayer.setPosition(pos);
            }
        });
    }

    private void setAspect(final int aspect) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.setAspect(aspect);
            }
        });
    }

    private void setOrientation(final String str) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.setOrientation(str);
            }
        });
    }

    /**
     * Runs on the UI thread and calls stop there, so stop takes its direct branch and releases the
     * player at once; mOpenUrl is emptied so a later play of the same URL opens it afresh.
     */
    private void stopPreview() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                stop();
                mWebView.bringToFront();
                mPreviewMode = false;
                mOpenUrl = "";
            }
        });
    }

    /**
     * With a null position, as from showPreview, the player keeps whatever rectangle it had and
     * only the stacking and mPreviewMode change.
     */
    private void toPreview(final Position pos) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pos != null) {
                    mPlayer.setPosition(pos);
                }
                mSurfaceView.bringToFront();
                mPreviewMode = true;
            }
        });
    }

    /**
     * Rebuilds the player for each URL: makes the web view transparent so the surface shows
     * through it, releases the old player, chooses a decoder and creates a new player with the old
     * one and the position. force_sw turns only the hardware preference into software; any other
     * decoder value is used unchanged.
     */
    public void _play(final String str, final boolean force_sw, final Position pos) {
        Log.d(NAME, "_play " + str);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mWebView.isTransparent()) {
                    mWebView.enableTransparent(true);
                }

                mCurrentPlayUrl = str;

                if (mPlayer != null) {
                    mPlayer.release();
                }

                String decoder = Preference.getDecoder();
                if (force_sw && decoder.equals("hardware")) {
                    decoder = "software";
                }

                mPlayer = AbstractPlayer.init(mActivity, decoder, mPlayer, mSurfaceView, PlayerManager.this, pos);
                mPlayer.setPosition(pos);
                mPlayer.play(mCurrentPlayUrl);
            }
        });
    }

    /**
     * Answers status queries as strings: flags as 1 or 0, times as the player's numbers, lists as
     * JSON; a null or unknown method gives an empty string.
     */
    public String get(String method, String args) {
        if (method != null) {
            if (method.equals(METHOD_FULLSCREEN)) {
                return isFullscreen() ? "1" : "0";
            } else if (method.equals(METHOD_VIDEO)) {
                return mPlayer != null ? mPlayer.getPositionJSON() : "";
            } else if (method.equals(METHOD_PLAYING)) {
                return mPlayer != null && mPlayer.isPlaying() ? "1" : "0";
            } else if (method.equals(METHOD_CURRENT_POSITION)) {
                return mPlayer == null ? "0" : String.valueOf(mPlayer.getCurrentPosition());
            } else if (method.equals(METHOD_DURATION)) {
                return mPlayer == null ? "0" : String.valueOf(mPlayer.getDuration());
            } else if (method.equals(METHOD_DECODERS)) {
                return AbstractPlayer.getDecodersJSON();
            } else if (method.equals(METHOD_ASPECT)) {
                return String.valueOf(mPlayer.getAspect());
            } else if (method.equals(METHOD_ASPECT_LIST)) {
                return AbstractPlayer.getAspectList();
            } else if (method.equals(METHOD_VOLUME)) {
                return String.valueOf(getVolume());
            }
        }
        return "";
    }

    /**
     * Music stream volume as a percentage of its maximum; for example level 5 of a maximum 15
     * gives 100 * 5 / 15 = 33.33.
     */
    public float getVolume() {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        return (100f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * A null method returns true; any other name is supported only if it is listed in METHODS.
     */
    public boolean has(String method, String args) {
        if (method != null) {
            return Arrays.asList(METHODS).contains(method);
        }
        return true;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public String[] methods() {
        return METHODS;
    }

    public String name() {
        return NAME;
    }

    /**
     * Calls the registered JavaScript function with the player name and the event name put before
     * the event's own arguments by Utils.prepend.
     */
    public void onEvent(AbstractPlayer player, String event, Object... args) {
        if (mJSPlayerEventFunction != null && !mJSPlayerEventFunction.isEmpty()) {
            mWebView.jsFunction(mJSPlayerEventFunction,
                    Utils.prepend(args, player.getPlayerName(), event));
        } else {
            Log.e(NAME, "Player event function is not set!");
        }
    }

    public void onFinished() {
        mCurrentPlayUrl = null;
    }

    /**
     * The flag is stored at once, so isFullscreen answers before the posted UI work runs. Entering
     * fullscreen sets FLAG_FULLSCREEN on the window, resizes the player to the whole display and
     * hides the system bars; leaving clears the flag and shows the bars but does not resize the
     * player.
     */
    @SuppressLint("NewApi")
    public void onFullScreen(boolean fullscreen) {
        Log.d(NAME, "onFullScreen = " + fullscreen);
        this.mFullscreen = fullscreen;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                if (isFullscreen()) {
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                } else {
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                mActivity.getWindow().setAttributes(attrs);
                Display display = mActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                // getRealSize includes the area of system bars such as navigation, so the video
                // can cover the whole screen once they are hidden; older versions use getSize.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    display.getRealSize(size);
                } else {
                    display.getSize(size);
                }
                if (isFullscreen()) {
                    mPlayer.resize(0, 0, size.x, size.y);
                }
                View contentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (isFullscreen()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    } else {
                        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
    }

    public void onPrepare() {
    }

    public void onStart() {
    }

    /**
     * Calls the player directly when already on the main thread and posts otherwise; play() and
     * stop() follow the same pattern.
     */
    public void pause() {
        Log.d(NAME, "pause");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mPlayer.pause();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mPlayer.pause();
                }
            });
        }
    }

    public void play() {
        Log.d(NAME, "play");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mPlayer.play();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mPlayer.play();
                }
            });
        }
    }

    /**
     * Rewrites the requested URL for the local proxy before _play. File URLs play directly with
     * software decoding. With the proxy loaded, paths containing .torrent go through the torrent
     * proxy format, a proxy value of 1 or null sends the URL through the M3U8 or TS proxy format,
     * and 2 routes it through PROXY_LOCATION. In all other cases the URL plays as parsed. Parse or
     * encoding failures are printed and nothing plays.
     */
    public void play(String str, Position pos) {
        Log.d(NAME, "play = " + str);

        mOpenUrl = str;
        // Set again on the UI thread, after any stopPreview queued before, which clears it
        mActivity.runOnUiThread(() -> mOpenUrl = str);

        try {
            boolean isAudio = false;
            URI uri = URI.parse(str);
            String readyProxy = uri.popQuery("proxy", "1");
            if (uri.scheme().equals("file")) {
                _play(str, true, pos);
                return;
            }
            // type=audio sets isAudio, which _play takes as force_sw, so audio uses the software
            // decoder when the preference is hardware.
            if (uri.getQuery("type", "none").equals("audio")) {
                isAudio = true;
            }
            if (ProxyService.isLoaded) {
                // indexOf greater than 0 needs .torrent after the first character of the path, for
                // example 2 in /a.torrent; torrents always force software decoding.
                if (uri.path() != null && uri.path().indexOf(".torrent") > 0) {
                    _play(String.format(Constants.PROXY_URL_TORRENT,
                            URLEncoder.encode(uri.toString(), "UTF-8")), true, pos);
                    return;
                } else if (readyProxy == null || readyProxy.equals("1")) {
                    String url =
                            String.format(Utils.isJellyBeanOrLater() ? Constants.PROXY_URL_M3U8
                                            : Constants.PROXY_URL_TS,
                                    URLEncoder.encode(uri.toString().replace(".m3u8", ""), "UTF-8"));
                    _play(url, isAudio, pos);
                    return;
                } else if (readyProxy.equals("2")) {
                    // The original location is saved in the tbproxy parameter before setLocation
                    // replaces it, so these two calls must stay in this order.
                    uri.addParam("tbproxy", uri.location());
                    uri.setLocation(Constants.PROXY_LOCATION);
                    _play(uri.toString(), isAudio, pos);
                    return;
                }
            }
            _play(uri.toString(), isAudio, pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the last played URL on the current player; does nothing before the first play or
     * after onFinished.
     */
    public void resume() {
        if (!TextUtils.isEmpty(mCurrentPlayUrl)) {
            mPlayer.play(mCurrentPlayUrl);
        }
    }

    /**
     * Commands that need no data are checked first; the rest require non-null data and are ignored
     * without it. Parsing for aspect, position and volume throws on malformed numbers.
     */
    public void set(String method, String data) {
        if (method != null) {
            if (method.equals(METHOD_READY)) {
                ready();
            } else if (method.equals(METHOD_PAUSE)) {
                pause();
            } else if (method.equals(METHOD_STOP)) {
                stop();
            } else if (method.equals(METHOD_STOP_PREVIEW)) {
                stopPreview();
            } else if (method.equals(METHOD_SHOW_PREVIEW)) {
                toPreview(null);
            } else if (method.equals(METHOD_HIDE_PREVIEW)) {
                exitPreview();
            } else if (method.equals(METHOD_PLAY)) {
                playMain(data);
            } else if (data != null) {
                if (method.equals(METHOD_PLAY_PREVIEW)) {
                    playPreview(data);
                } else if (method.equals(METHOD_RESIZE_PREVIEW)) {
                    resizePreview(data);
                } else if (method.equals(METHOD_EVENT)) {
                    mJSPlayerEventFunction = data;
                } else if (method.equals(METHOD_ORIENTATION)) {
                    setOrientation(data);
                } else if (method.equals(METHOD_ASPECT)) {
                    setAspect(Integer.parseInt(data));
                } else if (method.equals(METHOD_FULLSCREEN)) {
                    onFullScreen(data.equals("1"));
                } else if (method.equals(METHOD_POSITION)) {
                    setPosition(Double.valueOf(data));
                } else if (method.equals(METHOD_VIDEO)) {
                    // The video rectangle JSON is applied on the UI thread and skipped when there
                    // is no player.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mPlayer != null) {
                                mPlayer.setPositionJson(data);
                            }
                        }
                    });
                } else if (method.equals(METHOD_PLAY_EXTERNAL)) {
                    playExternal(data);
                } else if (method.equals(METHOD_VOLUME)) {
                    setVolume(Float.valueOf(data));
                }
            }
        }
    }

    public void setPosition(double seconds) {
        if (mPlayer != null) {
            mPlayer.setPosition(seconds);
        }
    }

    /**
     * Converts a percentage to a stream level, truncated: 50 percent of a maximum 15 is 7.5 and is
     * set as 7; flags 0 asks for no volume UI.
     */
    public void setVolume(float percent) {
        AudioManager audioManager =
                (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) ((audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        * percent) / 100), 0);
    }

    /**
     * Releases the player but keeps the reference, so later calls such as play() still reach it;
     * mOpenUrl is emptied so the same URL is not taken as already open.
     */
    public void stop() {
        Log.d(NAME, "stop");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mPlayer != null) {
                mPlayer.release();
                mOpenUrl = "";
            }
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mOpenUrl = "";
                    }
                }
            });
        }
    }

    public void updateSize() {
        updateSize(false);
    }

    /**
     * Passes true only when fullscreen is asked for and no preview is showing, so a preview never
     * grows to fill the screen.
     */
    public void updateSize(boolean fullscreen) {
        mPlayer.updateVideoSize(fullscreen ? !mPreviewMode : false);
    }
}
