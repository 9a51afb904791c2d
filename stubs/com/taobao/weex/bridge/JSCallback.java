// Stand-in for the weex JS callback of the uni-app runtime (the runtime that loads the plug-in
// is not served by any registry here). The host implements it.
package com.taobao.weex.bridge;

/**
 * Only invokeAndKeepAlive is declared here, whereas weex's JSCallback also has invoke(Object),
 * which sends data once.
 */
public interface JSCallback {
    /**
     * Sends data to JS and keeps the callback usable for later messages.
     */
    void invokeAndKeepAlive(Object data);
}
