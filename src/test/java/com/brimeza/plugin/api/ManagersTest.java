/*
 * Calls each manager through the bridge with the manager named explicitly, and checks the answers
 * against a device the test controls. Build fields are set through ShadowBuild and reflection, and
 * a file is written in the app's own folder with external storage mounted. Active networks are
 * swapped through the harness, the app's own package is looked up, and network broadcasts are sent
 * while the activity is resumed and while it is paused. JSON answers are parsed with Gson, and
 * lists are searched by name instead of by position.
 */
package com.brimeza.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.brimeza.plugin.AppHarness;
import com.brimeza.plugin.MainActivity;
import com.brimeza.plugin.utils.Files;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

public class ManagersTest extends AppHarness {
    /**
     * The test app's own package, used as one that is certain to be installed.
     */
    private static final String PACKAGE = "com.brimeza.plugin";

    @Test
    public void deviceDescribesTheAppAndTheBox() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Box 4K");
        // Build.SERIAL is changed by reflection, and serial_id below expects it back in upper
        // case.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ab12cd");
        assertEquals("1310", bridge.get("device", "build"));
        assertEquals("3.6", bridge.get("device", "version"));
        assertEquals("A1B2C3D4", bridge.get("device", "device_id"));
        // The manufacturer is capitalised and put before the model: acme and Box 4K give Acme Box
        // 4K.
        assertEquals("Acme Box 4K", bridge.get("device", "device_name"));
        assertEquals("AB12CD", bridge.get("device", "serial_id"));
        assertTrue(Double.parseDouble(bridge.get("device", "diagonal")) > 0);
        // The pattern accepts either an empty answer or a JSON array of one or more twelve-digit
        // upper-case hex strings.
        assertTrue(bridge.get("device", "device_mac").matches("|\\[(\"[0-9A-F]{12}\",?)+]"));

        ShadowBuild.setModel("acme X1");
        // A model that already begins with the manufacturer does not get it twice: acme X1 gives
        // Acme X1.
        assertEquals("Acme X1", bridge.get("device", "device_name"));
    }

    @Test
    public void settingsAreSetReadListedAndRemoved() {
        bridge.set("settings", "decoder", "software");
        assertEquals("software", bridge.get("settings", "decoder"));
        // A stored value wins over the default given as the third argument.
        assertEquals("software", bridge.get("settings", "decoder", "hardware"));
        assertEquals("hardware", bridge.get("settings", "missing", "hardware"));
        // With no default, a missing setting answers an empty string.
        assertEquals("", bridge.get("settings", "missing"));
        assertTrue(bridge.has("settings", "decoder"));
        assertFalse(bridge.has("settings", "missing"));
        // The names of stored settings are also listed as the settings manager's methods.
        assertTrue(Arrays.asList(new Gson().fromJson(bridge.methods("settings"), String[].class)).contains("decoder"));

        // Setting with no value removes the setting.
        bridge.set("settings", "decoder");
        assertFalse(bridge.has("settings", "decoder"));
    }

    /**
     * Finds an entry by its name field so that tests do not depend on list order. A missing name
     * fails the test and shows the whole list.
     */
    private static JsonObject named(JsonArray list, String name) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("name").getAsString().equals(name)) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " is not in " + list);
    }

    @Test
    public void filesAreWrittenReadListedAndRemoved() {
        // With external storage mounted, the files manager can report the sdcard root below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = activity.getFilesDir();
        // Files are addressed by file URIs, here inside the app's private folder.
        String uri = Uri.fromFile(new File(folder, "notes.txt")).toString();

        // A file is written by passing the JSON of a FileData that holds its uri and its text.
        bridge.set("files", "file", new Gson().toJson(new Files.FileData(uri, "hello")));
        assertEquals("true", bridge.get("files", "exist", uri));
        // size is a byte count: "hello" is 5 bytes.
        assertEquals("5", bridge.get("files", "size", uri));
        JsonObject read = JsonParser.parseString(bridge.get("files", "file", uri)).getAsJsonObject();
        assertEquals(uri, read.get("uri").getAsString());
        assertEquals("hello", read.get("data").getAsString());

        JsonObject listed = named(JsonParser.parseString(
                bridge.get("filesList", Uri.fromFile(folder).toString())).getAsJsonArray(), "notes.txt");
        assertEquals("file", listed.get("type").getAsString());
        assertEquals(5, listed.get("size").getAsLong());

        File sdcard = Environment.getExternalStorageDirectory();
        assertEquals(sdcard.getPath(), bridge.get("files", "sdcard"));
        // An empty folder argument lists the storage roots instead, with external storage named
        // Internal SD card and typed sdcard.
        JsonObject root = named(JsonParser.parseString(bridge.get("files", "filesList", "")).getAsJsonArray(), "Internal SD card");
        assertEquals(Uri.fromFile(sdcard).toString(), root.get("uri").getAsString());
        assertEquals("sdcard", root.get("type").getAsString());

        bridge.set("files", "remove", uri);
        assertEquals("false", bridge.get("files", "exist", uri));
    }

    @Test
    public void networkTypeAndItsChangesReachThePage() {
        // The harness starts on wifi.
        assertEquals("wifi", bridge.get("network", "type"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        // Mobile subtypes map to generations: EDGE gives 2g, HSPA gives 3g, and LTE gives 4g
        // below.
        assertEquals("2g", bridge.get("network", "type"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true);
        assertEquals("3g", bridge.get("network", "type"));
        setNetwork(ConnectivityManager.TYPE_ETHERNET, 0, true);
        assertEquals("ethernet", bridge.get("network", "type"));
        setNetwork(ConnectivityManager.TYPE_ETHERNET, 0, false);
        // A disconnected network answers none, whatever its type.
        assertEquals("none", bridge.get("network", "type"));

        bridge.set("network", "callback", "onNetwork");
        assertEquals("onNetwork", bridge.get("network", "callback"));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
        // The active network is still the disconnected ethernet set above, yet the page gets 4g,
        // so the type comes from the broadcast's own NetworkInfo.
        activity.sendBroadcast(change);
        // Idling delivers the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback named above is called with the type as a JSON string.
        assertEquals("onNetwork(\"4g\");", lastScript());

        // paused, the app no longer listens
        controller.pause();
        int before = scripts().size();
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, scripts().size());
    }

    @Test
    public void packagesAreListedNamedShownAndStarted() {
        JsonObject own = null;
        // The package list is a JSON array of objects, and this app's entry is picked by its
        // packageName.
        for (JsonElement element : JsonParser.parseString(bridge.get("packages")).getAsJsonArray()) {
            if (element.getAsJsonObject().get("packageName").getAsString().equals(PACKAGE)) {
                own = element.getAsJsonObject();
            }
        }
        assertEquals("TV Player", own.get("name").getAsString());
        assertEquals(1310, own.get("versionCode").getAsInt());

        assertTrue(bridge.has("packages", "icon"));
        // has answers true both for the method name icon and for the name of an installed package.
        assertTrue(bridge.has("packages", PACKAGE));
        assertFalse(bridge.has("packages", "no.such.app"));
        assertEquals("TV Player", bridge.get("packages", "name", PACKAGE));
        // An unknown package answers an empty name instead of an error.
        assertEquals("", bridge.get("packages", "name", "no.such.app"));
        byte[] icon = Base64.decode(bridge.get("packages", "icon", PACKAGE), Base64.DEFAULT);
        // The icon comes as Base64. Bytes 1 to 3 of every PNG file spell PNG.
        assertEquals("PNG", new String(icon, 1, 3));

        bridge.set("packages", "start", PACKAGE);
        // Starting this app's own package launches MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adcolonyKeepsItsCallbackAndShowsNoAdWithoutIds() {
        // No callback is set at first, so the answer is empty.
        assertEquals("", bridge.get("adcolony", "callback"));
        bridge.set("adcolony", "callback", "onAd");
        assertEquals("onAd", bridge.get("adcolony", "callback"));

        // A pause and a resume run the manager's resume path before the show request.
        controller.pause().resume();
        bridge.set("adcolony", "show", "1");
        shadowOf(Looper.getMainLooper()).idle();
        // No script calls onAd, so with no ids set the page gets no ad result.
        for (String script : scripts()) {
            assertFalse(script, script.startsWith("onAd("));
        }
    }
}
