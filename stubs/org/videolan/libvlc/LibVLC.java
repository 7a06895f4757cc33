/*
 * Stand-in for LibVLC, which no registry serves in a form that runs on the JVM. No player engine
 * is rebuilt: the player keeps its state and sends the events that its calls imply.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {
    public interface OnNativeCrashListener {
        void onNativeCrash();
    }

    /**
     * Options are ignored, unlike LibVLC.
     */
    public LibVLC(ArrayList<String> options) {
    }

    /**
     * No native code runs here, so the listener is never called.
     */
    public static void setOnNativeCrashListener(OnNativeCrashListener listener) {
    }
}
