/*
 * Checks device-facing actions started from the page bridge. Many of them run off the main thread,
 * so startedActivity() waits until the shadow activity records a started intent before taking it.
 * The update test serves a 30,000,000-byte package and expects progress and completion scripts
 * plus an installer intent for the saved file. The status test unwraps the chooser to the mail
 * intent and checks its recipient, subject, text and attached report. The last test covers the
 * wake lock, cache clearing, toasts, and the view, settings and share intents.
 */
package com.brimeza.plugin.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.brimeza.plugin.AppHarness;
import com.brimeza.plugin.Constants;
import com.brimeza.plugin.utils.Preference;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SystemTest extends AppHarness {
    private Intent startedActivity() throws InterruptedException {
        // Peeking does not consume the intent, so the loop can wait until one exists before taking
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void updateDownloadsWithProgressThenStartsTheInstaller() throws Exception {
        HttpServer server = server();
        // 30,000,000 bytes: their count times 100 overflows an int
        server.createContext("/plugin.apk", exchange -> reply(exchange, 200, Constants.VND_PACKAGE, new byte[30000000]));
        bridge.set("update", address(server, "/plugin.apk"));
        Intent install = startedActivity();
        // Completion is announced as a jQuery document trigger on the page.
        await(() -> lastScript().equals("$(document).trigger(\"update\", \"complete\");"));
        // A final progress of exactly 100 shows the percentage is computed correctly for this
        // size.
        assertTrue(scripts().contains("$(document).trigger(\"update\", \"progress\", 100);"));

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Constants.VND_PACKAGE, install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(Constants.PLUGIN_APK, apk.getName());
        // The whole body is saved under the plugin file name the intent points to.
        assertEquals(30000000, apk.length());

        bridge.set("update", "http://127.0.0.1:1/plugin.apk");
        // A refused download triggers "error" instead of "complete".
        await(() -> lastScript().equals("$(document).trigger(\"update\", \"error\");"));
    }

    @Test
    public void sendStatusMailsTheLogReport() throws Exception {
        bridge.set("sendStatus", "no picture");
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to the report address from Preference, as the only recipient.
        assertArrayEquals(new String[]{Preference.getReportEmail()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A1B2C3D4", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version application: 3.6 (1310)"));
        // The text passed to sendStatus appears in the mail after "Addition params:".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Addition params: no picture"));
        File report = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached file is read from the stream URI's path and must contain memory figures.
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("MemTotal"));
    }

    @Test
    public void systemActionsReachTheDevice() throws Exception {
        // The wake lock is held while the activity is resumed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        bridge.set("clearCache");
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        bridge.set("alert", "Channel list updated");
        assertEquals("Channel list updated", ShadowToast.getTextOfLatestToast());

        bridge.set("openUrl", "http://tv.example/help");
        Intent view = startedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://tv.example/help"), view.getData());

        bridge.set("systemSettings");
        assertEquals(Settings.ACTION_SETTINGS, startedActivity().getAction());

        bridge.set("share", "Watch channel 1");
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Watch channel 1", share.getStringExtra(Intent.EXTRA_TEXT));

        controller.pause();
        // Pausing the activity releases it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
