/*
 * Feeds GPS track uploads into the service through its jres callbacks and checks three outputs:
 * points and totals reported to the ClingSdk listener, progress values, and rows in gps_point and
 * trail_record, read back with q(). A header carries the start time, workout type and start
 * position. Each body holds two entries whose signed deltas are added to that position, and track
 * info closes the trail with its time and distance. setUp stores a device info with gpsBlockCnt 4,
 * against which the progress values are computed.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.devicemodel.*;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 21 on the plug-in's band type 22: the table gives it no GoGps family. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackTest extends SdkTest {
    final List<PERIPHERAL_GOGPS_UPSTREAMDATA> points = new ArrayList<>();
    final List<PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2> totals = new ArrayList<>();
    final List<Float> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        start();
        ClingSdk.onGetGPSData(new OnGetGPSDataListener() {
            public void onGetGPSData(PERIPHERAL_GOGPS_UPSTREAMDATA d) { points.add(d); }
            public void onGetGpsTotal(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 t) { totals.add(t); }
        });
        s.setOnGetGPSProcessListener(progress::add);
        PERIPHERAL_DEVICE_INFO_CONTEXT band = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        band.gpsBlockCnt = 4;
        s.setmRegDeviceInfo(band);
    }

    static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header(long ts, int workout, double lat, double lon) {
        PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 h = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2();
        h.timestamp = ts;
        h.blkIndex = 2;
        h.workoutType = workout;
        h.latitude = lat;
        // Positions are in millionths of a degree: 31230000 is 31.23.
        h.longitude = lon;
        return h;
    }

    /** A block of two entries {secIndex, latDelta, lonDelta} as the band sends them. */
    static PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 body(long ts, int[] a, int[] b) {
        PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 body = new PERIPHERAL_GOGPS_UP_STREAM_BODY_V2();
        body.timestamp = ts;
        int[][] e = {a, b};
        for (int i = 0; i < 2; i++) {
            body.gpsdata[i].secIndex = e[i][0];
            body.gpsdata[i].latDelta = e[i][1];
            body.gpsdata[i].lonDelta = e[i][2];
        }
        return body;
    }

    static double trail(String column, long start) {
        return q("SELECT " + column + " FROM trail_record WHERE start_time = ?", start);
    }

    static PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 track(long start, long time, float distance) {
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 info = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
        info.timestamp = start;
        info.totalTime = time;
        info.totalDistance = distance;
        return info;
    }

    /**
     * A secIndex of 65535 marks an unused entry, which the service skips.
     */
    static final int[] EMPTY = {65535, 0, 0};

    void upload(long ts, int workout, double lat, PERIPHERAL_GOGPS_UP_STREAM_BODY_V2... bodies) {
        s.jresUpdateGoGPSUpBodyListWithHeader(header(ts, workout, lat, 121470000), bodies, bodies.length, true);
    }

    @Test
    public void trackUploadStoresPointsAndTrailAndReportsThem() {
        long t = 1700000000;
        s.jresUpdateGoGPSUpHeader(header(t, 3, 31230000, 121470000));
        s.jresUpdateGoGPSUpBody(body(t, new int[] {5, 100, 0}, EMPTY));
        // The header reports 0.5; the body adds 16/4096 divided by gpsBlockCnt 4, about 0.00098.
        assertEquals(List.of(0.5f, 0.5f + 16f / 4096 / 4), progress);
        assertEquals(31.2301, points.get(0).latitude, 1e-7);
        // Points are stored at the start time plus secIndex, here t + 5.
        assertEquals(1, q("SELECT COUNT(*) FROM gps_point WHERE time = ?", t + 5), 0);

        s.jresUpdateGoGPSUpTrackInfo(track(t, 600, 1234));
        // The total's type is the header's workout 3; its distance and end time go to the trail
        // row.
        assertEquals(3, totals.get(0).type);
        assertEquals(1234, trail("distance", t), 0);
        assertEquals(t + 600, trail("end_time", t), 0);
        assertTrue(host.band.commands.contains("cwsActivityUpdateSemaphorePost"));

        PERIPHERAL_GOGPS_UPSTREAMDATA d = new PERIPHERAL_GOGPS_UPSTREAMDATA();
        d.timestamp = t + 5000;
        d.secondindex = 8;
        s.jresUpdateGoGPSUpData(d);
        assertEquals(1, q("SELECT COUNT(*) FROM gps_point WHERE time = ?", t + 5008), 0);
    }

    @Test
    public void pointsAccumulateSignedDeltasSkipEmptyAndRepeatedEntries() {
        long t = 1700100000;
        // 65386 is read as a signed 16-bit delta: 65386 - 65536 = -150.
        upload(t, 0, 31230000,
                body(t, new int[] {10, 150, 0}, new int[] {20, 0, 65386}),
                body(t, new int[] {10, 150, 0}, new int[] {20, 0, 65386}),
                body(t, new int[] {30, 150, 0}, EMPTY));
        // The second body repeats secIndex 10 and 20 and is skipped, as is the third body's EMPTY
        // entry, leaving three points.
        assertEquals(3, points.size());
        // Deltas add to the position reached so far: +150 on latitude, then -150 on longitude,
        // then +150 on latitude again.
        double[][] at = {{31.23015, 121.47}, {31.23015, 121.46985}, {31.2303, 121.46985}};
        float sum = 0;
        for (int i = 0; i < 3; i++) {
            PERIPHERAL_GOGPS_UPSTREAMDATA p = points.get(i);
            assertEquals(at[i][0], p.latitude, 1e-7);
            assertEquals(at[i][1], p.longitude, 1e-7);
            assertTrue(p.deltadis > 10 && p.deltadis < 20);
            // Entries are 10 s apart, so speed is deltadis over 10; distance_km is the running sum
            // truncated to an int.
            assertEquals(p.deltadis / 10, p.speed, 1e-4);
            sum += p.deltadis;
            assertEquals((int) sum, p.distance_km, 0);
        }
    }

    @Test
    public void trailDistanceComesFromStoredPoints() {
        long t = 1700200000;
        int[] a = {10, 150, 0};
        int[] b = {20, 150, 0};
        upload(t, 0, 31230000, body(t, a, b));
        // For workout 0, the trail distance is the last point's truncated running total and
        // sport_type is 4000.
        assertEquals(points.get(1).distance_km, trail("distance", t), 0);
        assertEquals(4000, trail("sport_type", t), 0);
        points.clear();
        upload(t + 1000, 1, 31230000, body(t + 1000, a, b));
        // For workout 1, the distance is the float sum of the deltas, sport_type is 4002 and
        // duration is the last secIndex, 20.
        assertEquals(points.get(0).deltadis + points.get(1).deltadis,
                trail("distance", t + 1000), 1e-3);
        assertEquals(4002, trail("sport_type", t + 1000), 0);
        assertEquals(20, trail("duration", t + 1000), 0);
    }

    @Test
    public void bodiesAtZeroPositionAreDroppedAndAStoredTrackIsNotRewritten() {
        long t = 1700300000;
        // At position 0,0 the body is dropped, yet the band still receives
        // cwsActivityUpdateSemaphorePost.
        s.jresUpdateGoGPSUpBodyListWithHeader(header(t, 0, 0, 0),
                new PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] {body(t, new int[] {10, 150, 0}, EMPTY)}, 1, true);
        assertTrue(points.isEmpty());
        assertTrue(host.band.commands.contains("cwsActivityUpdateSemaphorePost"));

        upload(t + 1000, 0, 31230000, body(t + 1000, new int[] {10, 150, 0}, EMPTY));
        // Track info writes distance 999; the later upload for the same start adds a point but
        // leaves that row at 999.
        s.jresUpdateGoGPSUpTrackInfo(track(t + 1000, 60, 999));
        upload(t + 1000, 0, 31230000, body(t + 1000, new int[] {20, 150, 0}, EMPTY));
        assertEquals(2, points.size());
        assertEquals(999, trail("distance", t + 1000), 0);
    }

    @Test
    public void swimLapsCarryLapFieldsAndDistanceFromLapCount() {
        long t = 1700400000;
        PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 h = header(t, 16, 0, 0);
        h.lapdistance = 25;
        h.calories = 80;
        // Laps 1, 1, 0, 2: the repeated lap 1 and lap 0 are skipped, leaving two points.
        int[][] laps = {{1, 45, 120}, {1, 45, 120}, {0, 40, 100}, {2, 50, 150}};
        PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM[] bodies = new PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM[4];
        for (int i = 0; i < 4; i++) {
            bodies[i] = new PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM();
            bodies[i].timestamp = t;
            bodies[i].swimlapindex = laps[i][0];
            bodies[i].swimtime = laps[i][1];
            bodies[i].swimavgpace = laps[i][2];
            bodies[i].swimstrokes = 20 + i;
        }
        s.jresUpdateGoGPSUpBodyListWithHeaderSwim(h, bodies, 4, true);
        assertEquals(2, points.size());
        PERIPHERAL_GOGPS_UPSTREAMDATA second = points.get(1);
        // Trace for lap 2: the timestamp is t plus lap 1's swimtime of 45, and the distance is lap
        // 2 times a lapdistance of 25. Speed is 3600 / swimavgpace 150 = 24, kcal is the header's
        // 80, and strokes are that body's 20 + 3.
        assertEquals(t + 45, second.timestamp);
        assertEquals(50, second.distance_km, 0);
        assertEquals(24, second.speed, 1e-4);
        assertEquals(80, second.kcal, 0);
        assertEquals(23, second.swimstrokeonelap);
        assertEquals(50, trail("distance", t), 0);
        // The trail keeps distance 50 and duration 45, the last point's offset, not the 95 s sum
        // of both laps.
        assertEquals(45, trail("duration", t), 0);
    }
}
