/*
 * Two-way outcome of a request: either the request and response objects, or a code and a message.
 */
package com.tortavia.clingsdk.listener;

/**
 * Answer of a cloud request such as the app-key authorisation in ClingSdk.init.
 */
public interface OnNetworkListener {
    void onSucceeded(Object request, Object response);

    void onFailed(int code, String msg);
}
