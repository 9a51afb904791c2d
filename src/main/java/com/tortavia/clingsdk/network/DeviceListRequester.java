/*
 * Wraps the user-facing server calls. Each public method builds a params map, and send turns it
 * into a NetworkRequest on the service's queue, so all calls share the service's order and its
 * main-looper callbacks. Only requestUserProfile changes local state: it copies two values into
 * the current profile before passing the response on.
 */
package com.tortavia.clingsdk.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import com.tortavia.clingsdk.model.ClingFoundDeviceModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.util.AppContext;

/**
 * Builds the user's profile, lost-device and pill requests and hands them to the network service.
 * Each request carries the current user id as "userid".
 */
public class DeviceListRequester {
    private final ClingNetWorkService mService;

    /**
     * The service is kept for every later send; its Init must have run before the first call.
     */
    public DeviceListRequester(ClingNetWorkService service) {
        mService = service;
    }

    /**
     * The fetched run length and step rate are applied to the current profile before the
     * listener sees the response.
     */
    public void requestUserProfile(final NetworkResponseListener l) {
        // The wrapper forwards every callback to l unchanged except onResponse, which first
        // updates the profile, so a failure leaves the profile untouched.
        send("user/profile/get", userParams(), new NetworkResponseListener() {
            @Override
            public void onFailed(NetworkRequest request, Object result) {
                l.onFailed(request, result);
            }

            @Override
            public void onResponse(NetworkRequest request, String response) {
                try {
                    // Expects a top-level "data" object; a body without one, or one that is not
                    // valid JSON, throws JSONException, which is caught and leaves the profile as
                    // it was.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    UserProfileModel profile = AppContext.getInstance().getUserProfile();
                    // optInt keeps the current value when the key is absent or cannot be read as a
                    // number, so with no "runlength" the default of 105 stays; no range check is
                    // made.
                    profile.mnRunLength = data.optInt("runlength", profile.mnRunLength);
                    profile.mnStepRateForRunLength = data.optInt("runsteprate", profile.mnStepRateForRunLength);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called whether or not parsing worked, and after the update, so l sees the new
                // values.
                l.onResponse(request, response);
            }

            @Override
            public boolean onMapResponse(NetworkRequest request, HashMap<String, Object> map) {
                return l.onMapResponse(request, map);
            }

            @Override
            public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
                return l.onHttpResponse(request, response);
            }

            @Override
            public void onFinished(NetworkRequest request, Object result) {
                l.onFinished(request, result);
            }
        });
    }

    public void requestLostDevices(NetworkResponseListener l) {
        send("lost/data?", userParams(), l);
    }

    public void reportFoundDevice(ClingFoundDeviceModel found, NetworkResponseListener l) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The reporter id comes from the model, not from the current user.
        params.put("userid", String.valueOf(found.mnUserId));
        params.put("lost_id", found.mlLostId);
        params.put("lng", found.mdLng);
        params.put("lat", found.mdLat);
        params.put("address", found.mstrAddress);
        send("lost/found?", params, l);
    }

    public void updateProfile(HashMap<String, Object> params, NetworkResponseListener l) {
        HashMap<String, Object> edit = userParams();
        // Calling putAll after userParams lets a caller's own "userid" replace the current user's
        // id.
        edit.putAll(params);
        send("user/profile/edit", edit, l);
    }

    public void uploadPillRecords(int userId, ArrayList<Map<String, Object>> records, NetworkResponseListener l) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The user id comes from the caller rather than from the current user.
        params.put("userid", String.valueOf(userId));
        params.put("records", records);
        send("pill/confirm?", params, l);
    }

    private HashMap<String, Object> userParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", String.valueOf(AppContext.getInstance().getUserId()));
        return params;
    }

    private void send(String path, Map<String, Object> params, NetworkResponseListener l) {
        NetworkRequest request = new NetworkRequest(null, params, l);
        // The url is fixed at this point from mServerBaseUrl, so a later Init does not change
        // requests that are already queued.
        request.url = ClingNetWorkService.mServerBaseUrl + path;
        mService.addRequest(request);
    }
}
