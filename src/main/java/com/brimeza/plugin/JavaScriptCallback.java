/*
 * Lets Java code call page script functions and trigger document events.
 */
package com.brimeza.plugin;

public interface JavaScriptCallback {
    void jsFunction(String function, Object... args);
    void jsDocumentTrigger(Object... args);
}
