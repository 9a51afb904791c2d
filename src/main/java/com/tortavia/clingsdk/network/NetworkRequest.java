/*
 * Holds one server call: its name, target URL, JSON params and the listener for its result. The
 * constructor sets url only for the two known names, reading ClingNetWorkService.mServerBaseUrl at
 * that moment; for any other name url stays null until the caller assigns it.
 */
package com.tortavia.clingsdk.network;

import java.util.Map;

/**
 * One request to the server: its params are sent as a JSON object and the result goes to the
 * listener. The named requests "bindDevice" and "unbindDevice" get their URL here; other requests
 * are built without a name and carry their URL.
 */
public class NetworkRequest {
    public String requestName;
    public String url;
    public Map<String, Object> params;
    public NetworkResponseListener listener;

    public NetworkRequest(String requestName, Map<String, Object> params, NetworkResponseListener listener) {
        this.requestName = requestName;
        this.params = params;
        this.listener = listener;
        if ("bindDevice".equals(requestName)) {
            url = ClingNetWorkService.mServerBaseUrl + "user/quick/bind";
        } else if ("unbindDevice".equals(requestName)) {
            url = ClingNetWorkService.mServerBaseUrl + "user/device/remove";
        }
    }
}
