/*
 * Stand-in for the band maker's cloud: a small HTTP server on this machine, with its state in
 * memory, answering the requests that ClingNetWorkService sends. Start it, then point the system
 * property "clingsdk.server" at start()'s URL before ClingNetWorkService.Init runs.
 * Requests are JSON objects (POST bodies); answers are {"status_code": "200", "message": ...,
 * "data": ...}, or an HTTP error whose body carries the same status_code. app/authorize refuses
 * every key, always.
 */
package cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ClingCloudServer {
    private static final String HOST = "127.0.0.1";

    private HttpServer server;
    /** userid → {"cling_id", "mac"} */
    private final Map<String, JSONObject> bindings = new HashMap<String, JSONObject>();
    /** userid → the profile fields edited so far */
    private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
    /** lost_id → cling_id of a device reported lost */
    private final Map<Long, String> lostDevices = new LinkedHashMap<Long, String>();
    private final List<JSONObject> foundReports = new ArrayList<JSONObject>();
    /** path → the bodies stored there (pill records, uploads) */
    private final Map<String, List<JSONObject>> stored = new HashMap<String, List<JSONObject>>();
    private long nextLostId = 1;
    private byte[] almanac;

    /** Starts on a free port and returns the base URL, "http://127.0.0.1:PORT/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://" + HOST + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Reports a device lost; returns its lost_id. */
    public synchronized long addLostDevice(String clingId) {
        lostDevices.put(nextLostId, clingId);
        return nextLostId++;
    }

    public synchronized void setAlmanac(byte[] data) {
        almanac = data;
    }

    public synchronized String getBoundClingId(String userId) {
        JSONObject binding = bindings.get(userId);
        return binding == null ? null : binding.optString("cling_id");
    }

    public synchronized JSONObject getProfile(String userId) {
        return profiles.get(userId);
    }

    public synchronized List<JSONObject> getFoundReports() {
        return new ArrayList<JSONObject>(foundReports);
    }

    /** The bodies stored at a path: "pill/confirm", "data/minute/upload", "data/sports/upload", "alarm/connection/upload". */
    public synchronized List<JSONObject> getStored(String path) {
        List<JSONObject> bodies = stored.get(path);
        return bodies == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(bodies);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int code = 200;
        byte[] out;
        try {
            if (path.equals("almanac/download")) {
                out = almanac();
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject answer = new JSONObject().put("status_code", "200").put("message", "ok");
                answer.putOpt("data", answer(path, new JSONObject(text.isEmpty() ? "{}" : text)));
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Refused e) {
            code = e.code;
            out = error(code, e.getMessage());
        } catch (JSONException e) {
            code = 400;
            out = error(code, e.getMessage());
        }
        exchange.sendResponseHeaders(code, out.length);
        OutputStream body = exchange.getResponseBody();
        body.write(out);
        body.close();
    }

    private synchronized byte[] almanac() throws Refused {
        if (almanac == null) {
            throw new Refused(404, "no almanac");
        }
        return almanac;
    }

    private synchronized Object answer(String path, JSONObject request) throws JSONException, Refused {
        String user = request.optString("userid");
        switch (path) {
        case "app/authorize":
            throw new Refused(403, "app key refused");
        case "user/quick/bind": {
            String clingId = request.optString("cling_id");
            if (clingId.isEmpty()) {
                throw new Refused(400, "cling_id missing");
            }
            bindings.put(user, new JSONObject().put("cling_id", clingId).put("mac", request.optString("mac")));
            // The client reads data as a JSON document held in a string.
            return new JSONObject().put("cling_id", clingId).toString();
        }
        case "user/device/remove":
            if (bindings.remove(user) == null) {
                throw new Refused(404, "no device bound for user " + user);
            }
            return null;
        case "user/profile/edit": {
            JSONObject profile = profiles.get(user);
            if (profile == null) {
                profile = new JSONObject();
                profiles.put(user, profile);
            }
            for (Iterator<String> keys = request.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!key.equals("userid")) {
                    profile.put(key, request.get(key));
                }
            }
            return profile;
        }
        case "user/profile/get": {
            JSONObject profile = profiles.get(user);
            return profile == null ? new JSONObject() : profile;
        }
        case "lost/data": {
            JSONArray losts = new JSONArray();
            for (Map.Entry<Long, String> lost : lostDevices.entrySet()) {
                losts.put(new JSONObject().put("lost_id", lost.getKey()).put("cling_id", lost.getValue()));
            }
            return new JSONObject().put("totalcount", losts.length()).put("losts", losts);
        }
        case "lost/found":
            if (lostDevices.remove(request.optLong("lost_id")) == null) {
                throw new Refused(404, "no such lost device");
            }
            foundReports.add(request);
            return null;
        case "pill/confirm":
        case "data/minute/upload":
        case "data/sports/upload":
        case "alarm/connection/upload":
            List<JSONObject> bodies = stored.get(path);
            if (bodies == null) {
                bodies = new ArrayList<JSONObject>();
                stored.put(path, bodies);
            }
            bodies.add(request);
            return null;
        default:
            throw new Refused(404, "unknown path " + path);
        }
    }

    private static byte[] error(int code, String message) {
        try {
            return new JSONObject().put("status_code", String.valueOf(code)).put("message", message)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
