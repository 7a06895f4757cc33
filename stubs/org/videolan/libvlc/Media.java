/*
 * Stand-in for LibVLC, which no registry serves in a form that runs on the JVM. No player engine
 * is rebuilt: the player keeps its state and sends the events that its calls imply.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public Media(LibVLC libVLC, Uri uri) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
