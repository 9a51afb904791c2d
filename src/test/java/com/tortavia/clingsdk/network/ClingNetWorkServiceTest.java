/*
 * Sends one request to a local port that has nothing listening. It checks that the listener hears
 * exactly the I/O error through onFailed, then onFinished, and no response of any kind. await
 * alternately idles the main looper and sleeps, so callbacks posted to the main thread can run
 * while the request is in progress.
 */
package com.tortavia.clingsdk.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.ServerSocket;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClingNetWorkServiceTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, a little over ten seconds; the final
        // assert fails if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A server that cannot be reached: onFailed with the I/O error, then onFinished; no response. */
    @Test
    public void unreachableServerReportsFailure() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
        // listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<Object> heard = Collections.synchronizedList(new ArrayList<>());
        NetworkRequest request = new NetworkRequest(null, new HashMap<>(), new NetworkResponseListener() {
            public void onFailed(NetworkRequest r, Object result) { heard.add(result); }
            public void onResponse(NetworkRequest r, String response) { heard.add("response"); }
            // Returns the result of add, which is true, so a map reaching this method is still
            // recorded.
            public boolean onMapResponse(NetworkRequest r, HashMap<String, Object> map) { return heard.add("map"); }
            public boolean onHttpResponse(NetworkRequest r, HttpResponse response) { return false; }
            public void onFinished(NetworkRequest r, Object result) { heard.add("finished"); }
        });
        request.url = "http://127.0.0.1:" + port + "/user/profile/get";
        new ClingNetWorkService().addRequest(request);
        await(() -> heard.contains("finished"));
        // Exactly two entries, the error and "finished"; any response, map or second failure would
        // raise the count.
        assertEquals(2, heard.size());
        assertTrue(heard.get(0) instanceof java.io.IOException);
    }
}
