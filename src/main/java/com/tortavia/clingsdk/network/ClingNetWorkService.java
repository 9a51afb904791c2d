/*
 * Sends the SDK's uploads, queries and almanac download to the server, all on one background
 * thread, so they run strictly in the order they were queued. The request builders here and in
 * DeviceListRequester fill a NetworkRequest with a url and params and queue it; perform does the
 * network work and hands the outcome to the main looper through post. Init must run first, because
 * each builder copies mServerBaseUrl into the url when the request is built. The batch uploads
 * read the local store on the same thread.
 */
package com.tortavia.clingsdk.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.callback.AlmanacCallback;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.AppLogger;

/**
 * The SDK's link to the server at mServerBaseUrl. Requests are queued and sent one at a time on a
 * background thread as an HTTP POST whose body is the request's params as a JSON object. A 2xx
 * answer goes to the listener's onResponse and onMapResponse, any other answer or an I/O error to
 * onFailed, and every request ends with onFinished; all of these run on the main looper.
 */
public class ClingNetWorkService {
    private static final String TAG = ClingNetWorkService.class.getSimpleName();

    /** Set by Init from the system property "clingsdk.server", a URL ending in "/". */
    public static String mServerBaseUrl;

    /**
     * With one thread, a slow request delays every later one; the daemon flag lets the process end
     * while requests are still pending.
     */
    private static final ExecutorService requestQueue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Created lazily by post and then reused for every callback.
     */
    private static Handler mainHandler;

    /**
     * Returns false when the property is missing or empty; mServerBaseUrl is overwritten either
     * way, so a second call can clear a working value.
     */
    public boolean Init() {
        mServerBaseUrl = System.getProperty("clingsdk.server");
        AppLogger.debug(TAG, "server: %s", mServerBaseUrl);
        return mServerBaseUrl != null && mServerBaseUrl.length() > 0;
    }

    public void addRequest(final NetworkRequest request) {
        // Returns at once; the listener hears the outcome later, on the main looper.
        requestQueue.execute(() -> perform(request));
    }

    /** Asks the server to authorise the app key; the listener hears the answer. */
    public void authorizeApp(String appKey, String appSecret, NetworkResponseListener l) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_key", appKey);
        params.put("app_secret", appSecret);
        NetworkRequest request = new NetworkRequest(null, params, l);
        request.url = mServerBaseUrl + "app/authorize";
        addRequest(request);
    }

    /**
     * Sends a one-element "connections" list, the same shape as the stored batch sent by
     * uploadDirtyBleConnectionList.
     */
    public void uploadAlarmConnectionStatus(ClingBleAlarmConnectionModel alarm, NetworkResponseListener l) {
        ArrayList<Object> connections = new ArrayList<Object>();
        connections.add(toMap(alarm));
        addRequest(uploadRequest("alarm/connection/upload", "connections", connections, l));
    }

    /**
     * Sends the alarm connections stored as not uploaded and marks them uploaded once the server
     * has them.
     */
    public void uploadDirtyBleConnectionList() {
        // Runs on the request thread, so the database read happens after earlier queued requests
        // and never on the caller's thread.
        requestQueue.execute(() -> {
            SQLiteDatabase db = BleControlV2.getInstance().getWritableDatabase();
            ArrayList<Object> connections = new ArrayList<Object>();
            String lastId = null;
            // Ordering by _id makes lastId the largest id read, and that value bounds the later
            // update.
            Cursor c = db.query("alarm_connection", null, "uploaded = ?", new String[]{"0"}, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    lastId = c.getString(c.getColumnIndexOrThrow("_id"));
                    connections.add(toMap(new ClingBleAlarmConnectionModel(c.getString(c.getColumnIndexOrThrow("cling_id")),
                            c.getString(c.getColumnIndexOrThrow("mac_address")), c.getLong(c.getColumnIndexOrThrow("time")),
                            c.getInt(c.getColumnIndexOrThrow("connected")) != 0)));
                }
            } finally {
                // Closed in finally because getColumnIndexOrThrow throws IllegalArgumentException
                // when a column is absent.
                c.close();
            }
            // perform is called directly rather than queued, since this code already runs on the
            // queue and needs the result now; with no rows, lastId stays null and nothing is sent,
            // and a refused or failed upload leaves every row at 0 for the next call.
            if (lastId != null && perform(uploadRequest("alarm/connection/upload", "connections", connections, null))) {
                ContentValues values = new ContentValues();
                values.put("uploaded", 1);
                // Rows stored after the query with larger ids stay at 0 for a later call rather
                // than being marked without having been sent.
                db.update("alarm_connection", values, "uploaded = ? AND _id <= ?", new String[]{"0", lastId});
            }
        });
    }

    /** Sends every stored minute of activity. */
    public void doMinuteDatasUpload() {
        requestQueue.execute(() -> {
            BleControlV2 store = BleControlV2.getInstance();
            // Reads the whole stored range, from the smallest to the largest timestamp; this
            // method neither marks nor removes what it sends.
            ArrayList<MinuteData> minutes = store.queryMinuteData(store.getMinTimestamp(), store.getMaxTimestamp(), false);
            ArrayList<Object> list = new ArrayList<Object>();
            for (MinuteData minute : minutes) {
                list.add(toMap(minute));
            }
            // An empty store sends no request.
            if (!list.isEmpty()) {
                perform(uploadRequest("data/minute/upload", "minutes", list, null));
            }
        });
    }

    /** Sends today's totals. */
    public void doSportsDatasBubbleUpload() {
        // "day_total" is a single map of the day's public fields, not a list; with no listener,
        // the outcome is only logged.
        addRequest(uploadRequest("data/sports/upload", "day_total", toMap(AppContext.getInstance().getDayTotalData()), null));
    }

    /**
     * Downloads with a plain GET and no body; unlike perform, a failure reaches the callback only
     * as onFailure, and no finishing call follows.
     */
    public void startDownloadAlmanac(final AlmanacCallback cb) {
        requestQueue.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mServerBaseUrl + "almanac/download").openConnection();
                // Any non-2xx code fails without reading the body.
                if (connection.getResponseCode() / 100 != 2) {
                    AppLogger.debug(TAG, "almanac download answered %d", connection.getResponseCode());
                    post(cb::onFailure);
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                    // Progress is the running byte total, posted after each read, so reads of
                    // 4096, 4096 and 1808 bytes report 4096, 8192 and 10000; the Handler runs
                    // posts in order, so onSuccess comes after the last onProgress.
                    final long read = data.size();
                    post(() -> cb.onProgress(read));
                }
                in.close();
                final byte[] almanac = data.toByteArray();
                post(() -> cb.onSuccess(almanac));
            } catch (IOException e) {
                AppLogger.debug(TAG, "almanac download failed: %s", e);
                post(cb::onFailure);
            }
        });
    }

    private static NetworkRequest uploadRequest(String path, String key, Object value, NetworkResponseListener l) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The user id is sent as a string, for example "17", not as a number.
        params.put("userid", String.valueOf(AppContext.getInstance().getUserId()));
        params.put(key, value);
        NetworkRequest request = new NetworkRequest(null, params, l);
        request.url = mServerBaseUrl + path;
        return request;
    }

    /** Sends the request and posts its result to the listener; true when the server accepted it. */
    private static boolean perform(final NetworkRequest request) {
        // result ends up as the response text on any HTTP answer or as the IOException on failure,
        // and that value is what onFailed and onFinished receive.
        boolean accepted = false;
        Object result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Null params send "{}"; JSONObject wraps nested maps and lists, so an ArrayList of
            // maps from toMap becomes a JSON array of objects.
            JSONObject body = new JSONObject(request.params == null ? new HashMap<String, Object>() : request.params);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            accepted = code / 100 == 2;
            // A non-2xx answer reads the error stream, which may be null and then gives an empty
            // result; that text is still passed to onFailed.
            InputStream in = accepted ? connection.getInputStream() : connection.getErrorStream();
            result = in == null ? "" : readText(in);
            AppLogger.debug(TAG, "%s answered %d: %s", request.url, code, result);
        } catch (IOException e) {
            AppLogger.debug(TAG, "%s failed: %s", request.url, e);
            result = e;
        }
        final NetworkResponseListener l = request.listener;
        if (l == null) {
            // Callers that pass no listener, such as uploadDirtyBleConnectionList, rely only on
            // this return value.
            return accepted;
        }
        final boolean ok = accepted;
        final Object answer = result;
        post(() -> {
            if (ok) {
                // onResponse runs before onMapResponse, whose return value is ignored; the map is
                // null when the body is not a JSON object, for example "" or "[1]".
                l.onResponse(request, (String) answer);
                l.onMapResponse(request, parseMap((String) answer));
            } else {
                l.onFailed(request, answer);
            }
            // Runs after either branch with the same answer, so every request with a listener ends
            // here exactly once.
            l.onFinished(request, answer);
        });
        return accepted;
    }

    /**
     * synchronized so that callers on different threads cannot create two handlers.
     */
    private static synchronized void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            text.write(buffer, 0, n);
        }
        in.close();
        // Decodes the whole body as UTF-8 only after all bytes are read, so a character split
        // across two reads stays intact.
        return text.toString("UTF-8");
    }

    /** The body as a HashMap, nested objects as HashMaps and arrays as ArrayLists; null if it is not a JSON object. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> parseMap(String body) {
        try {
            // Builds a plain-Java copy of the body; for example, {"a":[1,{"b":null}]} becomes a
            // map whose key a holds [1, {b=null}].
            return (HashMap<String, Object>) fromJson(new JSONObject(body));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /** A stored model's public fields, by name. */
    private static Map<String, Object> toMap(Object model) {
        // getFields returns public fields, including inherited ones, and statics are skipped, so a
        // MinuteData gives its fifteen instance fields and a null model gives an empty map.
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (model != null) {
            for (Field field : model.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        map.put(field.getName(), field.get(model));
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is left out, and the remaining fields are
                        // still copied.
                        e.printStackTrace();
                    }
                }
            }
        }
        return map;
    }
}
