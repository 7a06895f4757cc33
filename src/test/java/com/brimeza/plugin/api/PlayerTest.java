/*
 * Drives the player through the page bridge under Robolectric and checks what the page and the
 * views end up with: the scripts sent to the page's event function, the values read back through
 * the bridge, which view sits above the other in the layout, and the surface's layout params. A
 * create listener collects every MediaPlayer the app builds, so tests can count players or fire
 * callbacks on the newest one through its shadow. The hardware decoder runs on ShadowMediaPlayer
 * and only finishes preparing or seeking when the main looper is idled. The software decoder is
 * checked through the address that played("android-vlc") reports and the scripts it emits. Other
 * tests cover how each kind of URL picks a decoder and an address, the preview rectangle,
 * fullscreen and aspect geometry, volume, and handing a stream to an outside app.
 */
package com.brimeza.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.brimeza.plugin.AppHarness;
import com.brimeza.plugin.ProxyService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PlayerTest extends AppHarness {
    /**
     * Loopback port 1 is never connected to. The shadow player only needs media info registered
     * under this exact address.
     */
    private static final String STREAM = "http://127.0.0.1:1/live.ts";

    /**
     * Filled by the create listener in creation order. The last element is the player currently in
     * use, and the size shows whether a new player was built.
     */
    private final List<MediaPlayer> mMediaPlayers = new ArrayList<>();
    private SurfaceView mSurface;

    @Before
    public void watchThePlayers() {
        // The listener is static on ShadowMediaPlayer, so it is set again before each test to
        // capture that test's players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mMediaPlayers.add(player));
        // Gives the stream a 60000 ms duration and a preparation delay of 0. Prepare then
        // completes on the next idle, and the bridge reports the duration in whole seconds as
        // "60".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The layout's first child is the video surface. Later assertions on getChildAt(1) tell
        // whether the surface or the web view is the top child.
        mSurface = (SurfaceView) layout.getChildAt(0);
        // Names the page function that player events are sent to. The expected scripts below all
        // begin with onPlayer.
        bridge.set("event", "onPlayer");
    }

    /**
     * Runs tasks posted to the main looper. Prepared callbacks, seek results and updates posted
     * from other threads only arrive after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hardwareDecoderPlaysPausesResumesAndStops() {
        bridge.set("play", STREAM);
        idle();
        assertEquals("onPlayer(\"android-hw\", \"prepared\");", lastScript());
        // The web view must be transparent while video plays, or it would hide the surface behind
        // it.
        assertTrue(webView.isTransparent());
        assertEquals("1", bridge.get("playing"));
        assertEquals("60", bridge.get("duration"));

        // Seeking is asynchronous on the shadow player, so currentPosition only reads 30 after the
        // looper is idled.
        bridge.set("position", "30");
        idle();
        assertEquals("30", bridge.get("currentPosition"));

        bridge.set("pause");
        assertEquals("onPlayer(\"android-hw\", \"pause\");", lastScript());
        assertEquals("0", bridge.get("playing"));
        // Pausing keeps the position that was reached rather than resetting it.
        assertEquals("30", bridge.get("currentPosition"));
        bridge.set("play");
        assertEquals("onPlayer(\"android-hw\", \"resume\");", lastScript());
        assertEquals("1", bridge.get("playing"));

        bridge.set("stop");
        assertEquals("0", bridge.get("playing"));
        // the app plays the stream again when it comes back
        controller.pause().resume();
        idle();
        assertEquals("1", bridge.get("playing"));

        // an error frees the player and is not followed by "complete"
        ShadowMediaPlayer failed = shadowOf(mMediaPlayers.get(mMediaPlayers.size() - 1));
        // Error codes 1 and -1004 are MediaPlayer.MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO. Both are
        // passed on to the page unchanged as the last two arguments.
        failed.invokeErrorListener(1, -1004);
        assertEquals("onPlayer(\"android-hw\", \"error\", 1, -1004);", lastScript());
        // END is the shadow state after release(), which shows the failed player was freed.
        assertEquals(ShadowMediaPlayer.State.END, failed.getState());
        assertEquals("0", bridge.get("playing"));
    }

    @Test
    public void softwareDecoderPlaysThroughLibVLC() {
        bridge.set("settings", "decoder", "software");
        // A multicast UDP address forces the software decoder path.
        bridge.set("play", "udp://239.0.0.1:1234");
        assertEquals("udp://@239.0.0.1:1234", played("android-vlc"));
        List<String> scripts = scripts();
        // Starting playback emits "opening" followed by "playing", so these must be the last two
        // scripts in that order.
        assertEquals("onPlayer(\"android-vlc\", \"opening\");", scripts.get(scripts.size() - 2));
        assertEquals("onPlayer(\"android-vlc\", \"playing\");", scripts.get(scripts.size() - 1));
        assertEquals("1", bridge.get("playing"));

        bridge.set("position", "30");
        bridge.set("pause");
        assertEquals("onPlayer(\"android-vlc\", \"paused\");", lastScript());
        assertEquals("0", bridge.get("playing"));
        assertEquals("30", bridge.get("currentPosition"));
        bridge.set("play");
        assertEquals("onPlayer(\"android-vlc\", \"playing\");", lastScript());

        bridge.set("stop");
        assertEquals("0", bridge.get("playing"));
        // Stop sends no event of its own on this decoder, so the last script is still the earlier
        // "playing".
        assertEquals("onPlayer(\"android-vlc\", \"playing\");", lastScript());
    }

    @Test
    public void playChoosesDecoderAndAddressForEachKindOfUrl() throws Exception {
        // Each call checks the decoder name and the final address together. played(name) returns
        // what that decoder was last asked to open.
        bridge.set("play", "file:///sdcard/movie.mp4");
        assertEquals("file:///sdcard/movie.mp4", played("android-vlc"));
        // type=audio sends the stream to the software decoder. Without the proxy service running,
        // proxy=1 is simply removed from the query.
        bridge.set("play", "http://tv.example/radio?type=audio&proxy=1");
        assertEquals("http://tv.example/radio?type=audio", played("android-vlc"));
        // An HLS address stays on the hardware decoder. The proxy parameter is dropped, while the
        // other parts and the "#main" fragment are kept.
        bridge.set("play", "http://tv.example/ch1.m3u8?proxy=1#main");
        assertEquals("http://tv.example/ch1.m3u8#main", played("android-hw"));

        // Only with ProxyService created are addresses rewritten to the local proxy on port 8081.
        // It is destroyed in finally so it does not outlive this test even when an assertion
        // fails.
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class).create();
        try {
            bridge.set("play", "http://tv.example/films/a.torrent");
            // A torrent goes to the proxy's tbtorrent endpoint, with the whole original URL
            // encoded as the url parameter.
            assertEquals("http://127.0.0.1:8081/tbtorrent?url=" + URLEncoder.encode("http://tv.example/films/a.torrent", "UTF-8"),
                    played("android-vlc"));
            bridge.set("play", "http://tv.example/ch1.m3u8?token=x");
            // HLS goes to tbplay.m3u8. The ".m3u8" is removed from the inner address:
            // /ch1.m3u8?token=x is forwarded as /ch1?token=x.
            assertEquals("http://127.0.0.1:8081/tbplay.m3u8?url=" + URLEncoder.encode("http://tv.example/ch1?token=x", "UTF-8"),
                    played("android-hw"));
            bridge.set("play", "http://tv.example/ch2.m3u8?proxy=1&type=audio");
            // Even when it goes through the proxy, type=audio keeps the software decoder, and
            // proxy=1 is stripped before the address is encoded.
            assertEquals("http://127.0.0.1:8081/tbplay.m3u8?url=" + URLEncoder.encode("http://tv.example/ch2?type=audio", "UTF-8"),
                    played("android-vlc"));
            bridge.set("play", "http://tv.example:8000/ch1.ts?token=x&proxy=2");
            // proxy=2 keeps the path and query on the local proxy and appends tbproxy with the
            // original host and port, for example tv.example:8000 encoded as tv.example%3A8000.
            assertEquals("http://127.0.0.1:8081/ch1.ts?token=x&tbproxy=tv.example%3A8000", played("android-hw"));
            bridge.set("play", "http://tv.example/ch3.ts?proxy=0");
            // proxy=0 bypasses the running proxy entirely and only strips the parameter.
            assertEquals("http://tv.example/ch3.ts", played("android-hw"));
        } finally {
            proxy.destroy();
        }
    }

    private String video() {
        // The current video rectangle as the JSON text the bridge reports.
        return bridge.get("video");
    }

    private static String box(int left, int top, int width, int height) {
        // Keys are written in alphabetical order, because the bridge's JSON is compared as plain
        // text. box(10, 20, 160, 90) gives {"height":90,"left":10,"top":20,"width":160}.
        return String.format("{\"height\":%d,\"left\":%d,\"top\":%d,\"width\":%d}", height, left, top, width);
    }

    private Point display() {
        Point size = new Point();
        // getRealSize includes system bars, and it is the size a full-screen video rectangle is
        // expected to match.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    @Test
    public void previewPlaysInARectangleAboveThePage() {
        // Preview coordinates are given in density-independent units and reported in pixels,
        // truncated to int. With density 1.5, x 10, y 20, w 160 and h 90 become 15, 30, 240 and
        // 135.
        float density = activity.getResources().getDisplayMetrics().density;
        bridge.set("player", "playPreview", "{\"url\":\"" + STREAM + "\",\"x\":10,\"y\":20,\"w\":160,\"h\":90}");
        idle();
        assertEquals("onPlayer(\"android-hw\", \"prepared\");", lastScript());
        // While a preview plays, the surface is placed above the web view so it shows over the
        // page.
        assertSame(mSurface, layout.getChildAt(1));
        assertEquals(box((int) (10 * density), (int) (20 * density), (int) (160 * density), (int) (90 * density)), video());
        // The preview sets aspect "1".
        assertEquals("1", bridge.get("aspect"));

        bridge.set("player", "resizePreview", "{\"x\":0,\"y\":0,\"w\":80,\"h\":45}");
        // Resizing only moves the rectangle. Here x and y of 0 stay 0 and only the size scales
        // with density.
        assertEquals(box(0, 0, (int) (80 * density), (int) (45 * density)), video());

        bridge.set("player", "hidePreview");
        // Hiding puts the web view back on top and resets the rectangle to the whole display.
        assertSame(webView, layout.getChildAt(1));
        assertEquals(box(0, 0, display().x, display().y), video());
        bridge.set("player", "showPreview");
        assertSame(mSurface, layout.getChildAt(1));

        // the stream in the preview goes full size without starting again
        int players = mMediaPlayers.size();
        bridge.set("play", STREAM);
        assertSame(webView, layout.getChildAt(1));
        assertEquals(players, mMediaPlayers.size());
        assertEquals("1", bridge.get("playing"));

        // Opening a preview of the stream already playing brings the surface back to the top.
        bridge.set("player", "playPreview", "{\"url\":\"" + STREAM + "\",\"x\":0,\"y\":0,\"w\":80,\"h\":45}");
        assertSame(mSurface, layout.getChildAt(1));
        bridge.set("player", "stopPreview");
        assertSame(webView, layout.getChildAt(1));
        // Stopping the preview also stops playback.
        assertEquals("0", bridge.get("playing"));
    }

    @Test
    public void fullscreenVideoRectangleAndAspect() throws InterruptedException {
        bridge.set("fullscreen", "1");
        assertEquals("1", bridge.get("fullscreen"));
        // Fullscreen is checked both through the bridge value and through the window's
        // FLAG_FULLSCREEN flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(box(0, 0, display().x, display().y), video());
        // turned in fullscreen, the video fills the screen again
        bridge.set("video", box(0, 0, 300, 200));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change has to be delivered through the activity controller for the app
        // to see the rotation.
        controller.configurationChange(turned);
        assertEquals(box(0, 0, display().x, display().y), video());
        bridge.set("fullscreen", "0");
        assertEquals("0", bridge.get("fullscreen"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        bridge.set("play", STREAM);
        idle();
        // the page calls from the web view's bridge thread
        Thread page = new Thread(() -> bridge.set("video", box(10, 20, 1000, 1000)));
        page.start();
        page.join();
        // The rectangle set on the other thread reaches the surface only after the main looper
        // runs the posted update.
        idle();
        assertEquals(box(10, 20, 1000, 1000), video());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
        assertEquals(1000, params.height);
        // Before any video size is known, the surface fills the page's rectangle exactly: top 20
        // and height 1000.
        assertEquals(20, mSurface.getTop());
        assertEquals(1000, mSurface.getHeight());

        // once the decoder knows the picture, the aspect places it in the rectangle
        MediaPlayer player = mMediaPlayers.get(mMediaPlayers.size() - 1);
        // The size listener is read from the player's private field so the decoder's report of a
        // 1920x1080 picture can be simulated.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(player, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(player, 1920, 1080);
        assertEquals("onPlayer(\"android-hw\", \"video_size_changed\", 1920, 1080);", lastScript());
        // The rectangle the page set stays the same, and only the surface's params change to fit
        // the picture inside it.
        assertEquals(box(10, 20, 1000, 1000), video());
        // Fitting 1920x1080 into 1000x1000 gives a height of 1000 × 1080 / 1920 = 562.5, truncated
        // to 562. The margin (1000 − 562) / 2 = 219 centres it under top 20.
        assertEquals(20 + 219, params.topMargin);
        assertEquals(562, params.height);
        bridge.set("aspect", "3");
        assertEquals("3", bridge.get("aspect"));
        // With aspect "3" the height becomes 750, which is 1000 × 3 / 4, a 4:3 picture, and the
        // margin (1000 − 750) / 2 = 125 centres it.
        assertEquals(20 + 125, params.topMargin);
        assertEquals(750, params.height);
        bridge.set("aspect", "0");
        // Aspect "0" stops fitting the picture and stretches the surface to the full rectangle.
        assertEquals(1000, params.height);
        assertEquals(1000, params.width);

        assertEquals("[\"hardware\",\"software\"]", bridge.get("decoders"));
    }

    @Test
    public void volumeAndTheExternalPlayer() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bridge.set("player", "volume", "50");
        // A volume of 50 per cent maps to max / 2 in integer steps. With a maximum of 15 that
        // would be 7.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Reading the volume converts the whole step back to a percentage, so it need not be 50.
        // For 7 of 15 it is 100 × 7 / 15 ≈ 46.67, compared within 0.01.
        assertEquals(100f * (max / 2) / max, Float.parseFloat(bridge.get("player", "volume")), 0.01);

        bridge.set("player", "playExternal", STREAM);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(STREAM), intent.getData());
        assertEquals("video/*", intent.getType());
    }
}
