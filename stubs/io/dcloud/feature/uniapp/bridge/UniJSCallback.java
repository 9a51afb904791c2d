// Stand-in for the uni-app runtime's JS callback (the runtime that loads the plug-in is not
// served by any registry here). The host implements it.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Sends data to JS and keeps the callback usable for later messages.
     */
    void invokeAndKeepAlive(Object data);
}
