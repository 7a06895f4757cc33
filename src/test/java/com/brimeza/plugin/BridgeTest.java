/*
 * Checks the bridge as the page uses it: which managers and methods it lists, how short names and
 * "manager:method" strings reach a manager's method, and what comes back for undefined arguments,
 * unknown managers and managers that throw.
 */
package com.brimeza.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeza.plugin.api.DeviceManager;
import com.google.gson.Gson;

import org.junit.Test;

public class BridgeTest extends AppHarness {
    @Test
    public void methodsListsWhatAManagerAnswers() {
        assertArrayEquals(DeviceManager.METHODS, new Gson().fromJson(bridge.methods("device"), String[].class));
        // An unknown manager lists no methods instead of failing.
        assertEquals("[]", bridge.methods("nothing"));
        assertTrue(bridge.has("device"));
        assertTrue(bridge.has("device", "build"));
        assertFalse(bridge.has("device", "nothing"));
        assertFalse(bridge.has("nothing"));
        // the short forms are no managers
        assertFalse(bridge.has("build"));
    }

    @Test
    public void shortFormsReachTheirManagers() {
        // A bare name with no manager is answered by the method of that name in some manager.
        // build, version and device_id match what device gives in ManagersTest, and rootList
        // matches files.
        assertEquals("1310", bridge.get("build"));
        assertEquals("3.6", bridge.get("version"));
        assertEquals("A1B2C3D4", bridge.get("device_id"));
        assertEquals("0", bridge.get("fullscreen"));
        assertEquals("[0,1,2,3,4,5]", bridge.get("aspectList"));
        assertEquals(bridge.get("files", "rootList"), bridge.get("rootList"));
        assertEquals("1", bridge.get("systemSettings"));
        assertEquals("1", bridge.get("canShare"));

        // The colon form names the manager and the method in one string, so it reaches the same
        // setting as the two-argument form.
        bridge.set("settings:language", "en");
        assertEquals("en", bridge.get("settings:language"));
        assertEquals("en", bridge.get("settings", "language"));
        assertEquals("default", bridge.get("settings:missing", "default"));

        // A value set through init:aspect is what the short name aspect reads back.
        bridge.set("init:aspect", "3");
        assertEquals("3", bridge.get("init:aspect"));
        assertEquals("3", bridge.get("aspect"));

        bridge.set("canFinish", "0");
        assertEquals("0", bridge.get("canFinish"));
        assertEquals("0", bridge.get("system", "canFinish"));
    }

    @Test
    public void undefinedIsNullAndFailuresAnswerEmpty() {
        bridge.set("settings", "key", "value");
        // The string undefined, used here as the default, counts as no default, so a missing
        // setting answers empty.
        assertEquals("value", bridge.get("settings", "key", "undefined"));
        assertEquals("", bridge.get("settings", "missing", "undefined"));
        assertEquals("", bridge.get("nothing", "method", "param"));
        // a manager's exception stays in the bridge
        assertEquals("", bridge.get("request", "async", "{not json"));
        bridge.set("aspect", "wide");
        // A value that is not a number does not throw out of the bridge, and aspect answers 1
        // afterwards.
        assertEquals("1", bridge.get("aspect"));
        // The only check here is that setting on an unknown manager raises no exception.
        bridge.set("nothing", "method", "param");
    }
}
