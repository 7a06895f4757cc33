/*
 * Receives player lifecycle callbacks and named events with optional extra arguments.
 */
package com.brimeza.plugin.api.player;

public interface OnEventListener {
    void onEvent(AbstractPlayer player, String event, Object... args);
    void onStart();
    void onPrepare();
    void onFinished();
}
