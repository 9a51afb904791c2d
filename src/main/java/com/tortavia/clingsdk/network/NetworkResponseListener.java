/*
 * Declares the callbacks that the caller of a request implements. Each call passes the request
 * back, so one listener can serve several requests and tell them apart by requestName or url.
 */
package com.tortavia.clingsdk.network;

import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Receives the result of a NetworkRequest on the main looper: onResponse with the body and
 * onMapResponse with the parsed JSON when the server accepted the request, onFailed on an error or
 * a refusal, then onFinished in every case. onHttpResponse is kept for listeners written against
 * the Apache client; the service does not call it.
 */
public interface NetworkResponseListener {
    void onFailed(NetworkRequest request, Object result);

    void onResponse(NetworkRequest request, String response);

    boolean onMapResponse(NetworkRequest request, HashMap<String, Object> map);

    boolean onHttpResponse(NetworkRequest request, HttpResponse response);

    void onFinished(NetworkRequest request, Object result);
}
