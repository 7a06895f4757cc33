/*
 * Extends the platform WebView to host the plugin's HTML pages and to push events into them. Every
 * outgoing call runs through one pipeline: jsFunction turns Java arguments into JavaScript
 * literals through toJSLine, toJS and escape. loadJS then wraps the call in an immediately invoked
 * function and loads it as a javascript: URL. Fling gestures reach the page the same way, as
 * "swipe" document triggers, and postInvalidate redraws after a delay through the view's own
 * Handler.
 */
package com.brimeza.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;

public class ExWebView extends WebView implements JavaScriptCallback {
    private static final String TAG = Constants.PRE_TAG + "ExWebView";

    public static final String FILE_ANDROID_ASSET = "file:///android_asset/";

    /**
     * Only the instance enableTransparent updates this flag; the static overload leaves it
     * untouched.
     */
    private boolean mTransparent = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view.
     */
    Handler mHandler = new Handler();

    private Runnable triggerInvalidate = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            float moveX = e1.getX() - e2.getX();
            float moveY = e1.getY() - e2.getY();

            // moveX is start minus end, so a finger moving from x=300 to x=200 gives 100, which is
            // over the 50-pixel threshold; "left" is reported when that horizontal travel also
            // exceeds the vertical travel. Vertical swipes are checked only when neither
            // horizontal case matched, and moves of 50 pixels or less trigger nothing.
            if (moveX > 50 && Math.abs(moveX) > Math.abs(moveY)) {
                jsDocumentTrigger("swipe", "left");
            } else if (-moveX > 50 && Math.abs(moveX) > Math.abs(moveY)) {
                jsDocumentTrigger("swipe", "right");
            } else {
                if (moveY > 50) {
                    jsDocumentTrigger("swipe", "up");
                } else if (-moveY > 50) {
                    jsDocumentTrigger("swipe", "down");
                }
            }

            return true;
        }
    }

    private GestureDetectorCompat mDetector;

    public ExWebView(Context context) {
        super(context);
        mDetector = new GestureDetectorCompat(context,new MyGestureListener());
    }

    public ExWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetectorCompat(context,new MyGestureListener());
    }

    public ExWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDetector = new GestureDetectorCompat(context,new MyGestureListener());
    }

    public static void enableTransparent(WebView webView, boolean on) {
        Log.d(TAG, "Enable transparent " + on);
        webView.setBackgroundColor(on?Color.TRANSPARENT:Color.WHITE);  // Transparent background;
        // Set Layer type accordingly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps the view's current rendering path: a hardware-accelerated view gets a hardware
            // layer, any other view a software layer, and below Honeycomb no layer type is set.
            webView.setLayerType(webView.isHardwareAccelerated() ? View.LAYER_TYPE_HARDWARE
                    : View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void enableTransparent(boolean on) {
        mTransparent = on;
        enableTransparent(this, on);
    }

    public boolean isTransparent() {
        return mTransparent;
    }

    public void loadAssets(String page) {
        loadUrl(FILE_ANDROID_ASSET+page);
    }

    public boolean tryLoadAssets(Context context, String page) {
        try {
            // A page that is not among the assets is not loaded, and false lets the caller fall back.
            if (!Arrays.asList(context.getResources().getAssets().list("")).contains(page)) {
                return false;
            }
            loadAssets(page);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void loadAssets(WebView webView, String page) {
        webView.loadUrl(FILE_ANDROID_ASSET+page);
    }

    private void loadJS(String line) {
        Log.d(TAG, "JS: " + line);
        // Wrapping the line in an anonymous function keeps variables such as the e in
        // jsDocumentKeyDown out of the page's global scope.
        loadUrl(String.format("javascript: (function() {%s})();", line));
    }

    private static String toJS(Object object) {
        // CharSequence is tested first, so Strings are handled here as well; any unsupported type
        // logs an error and returns null, and toJSLine then drops it.
        if (CharSequence.class.isInstance(object)) {
            return String.format("\"%s\"", escape((CharSequence) object));
        } else if (String.class.isInstance(object)) {
            return String.format("\"%s\"", escape((String) object));
        } else if (Long.class.isInstance(object)) {
            return String.format("%d", ((Long) object));
        } else if (Integer.class.isInstance(object)) {
            return String.format("%d", ((Integer) object));
        } else if (Short.class.isInstance(object)) {
            return String.format("%d", ((Short) object));
        } else if (Double.class.isInstance(object)) {
            // %f gives six decimals in the default locale, and the replace turns a decimal comma
            // into a point: 1.5 can format as "1,500000" and leaves as "1.500000".
            return String.format("%f", ((Double) object)).replace(',', '.');
        } else if (Float.class.isInstance(object)) {
            return String.format("%f", ((Float) object)).replace(',', '.');
        } else if (Boolean.class.isInstance(object)) {
            return ((Boolean) object) ? "true" : "false";
        } else if (Character.class.isInstance(object)) {
            return String.format("\"%s\"", escape(String.valueOf((Character) object)));
        } else {
            Log.e(TAG, "Unknown class " + object.getClass().getSimpleName() + " to JS var");
            return null;
        }
    }

    /**
     * Escape a value for use inside a double-quoted JS string literal
     */
    private static String escape(CharSequence s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static String toJSLine(Object... data) {
        StringBuilder sb = new StringBuilder();

        for (Object d : data) {
            String m = toJS(d);
            if (m != null) {
                // A separator is added only between emitted values, so a dropped null leaves no
                // stray comma; ("swipe", "left") gives "swipe", "left" with the quotes included.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(m);
            }
        }

        return sb.toString();
    }

    @Override
    public void jsFunction(String function, Object... args) {
        // The function name is inserted unescaped. For example, jsDocumentTrigger("swipe", "left")
        // ends as javascript: (function() {$(document).trigger("swipe", "left");})();
        loadJS(String.format("%s(%s);", function, toJSLine(args)));
    }

    @Override
    public void jsDocumentTrigger(Object... args) {
        jsFunction("$(document).trigger", args);
    }

    public void jsDocumentKeyDown(int keyCode) {
        // Sends a namespaced keydown.navigation event carrying the given key code to document.body
        // through the page's $ function, not a native key event.
        loadJS(String.format("var e = $.Event(\"keydown.navigation\"); e.keyCode = %d; $(document.body).trigger(e);", keyCode));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only watches the event. The event still goes to the WebView, so scrolling
        // and taps keep working, and the WebView's result is returned.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void postInvalidate() {
        // Replaces the no-argument View version with a call that redraws after a 300 ms delay.
        postInvalidate(DEFAULT_POST_INVALIDATE);
    }

    private static final long DEFAULT_POST_INVALIDATE = 300;

    public void postInvalidate(long delayMilliseconds) {
        // postDelayed does not merge requests, so each call queues its own invalidate.
        mHandler.postDelayed( triggerInvalidate, delayMilliseconds );
    }
}
