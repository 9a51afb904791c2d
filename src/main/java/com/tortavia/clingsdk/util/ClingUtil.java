/*
 * Gathers static SDK state and helpers. setDeviceType chooses an entry of DEVICE_FAMILIES, and
 * every is/supports/needs predicate asks has whether that entry lists its family, so the answers
 * change as soon as the type changes. setAppContext must run first for the network check and the
 * phone alert; without it they return false or do nothing. The other helpers compare versions, cut
 * text, convert units and coordinates, read the newest trail with its steps from the shared
 * database, and pick typed values out of parsed JSON maps.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.database.dao.TrailRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.model.ClingStrideModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK-wide flags and helpers. The device-family and capability predicates answer from the device
 * type that ClingSdk selects (setDeviceType) through one table.
 */
public final class ClingUtil {
    private static final String TAG = "ClingUtil";

    /** SDK mode: the SDK user id overrides the profile's member id. */
    public static boolean SDK_ENABLE = true;
    /** No server binding; a missing SDK user id becomes 1000. */
    public static boolean OFFLINE_MODE = false;
    public static boolean SKIP_SERVER_UNBIND = false;
    public static boolean autoRegisterDeviceId = false;

    /** Advertised-name prefix of the band: the band of id X advertises "CLING X". */
    private static final String DEVICE_NAME_PREFIX = "CLING";
    /** Length of the find-phone alert (startPhoneAlert(0)). */
    private static final int FIND_PHONE_ALERT_MS = 5000;

    /**
     * Device type to its families and capabilities. Type 22: the plug-in's band; type 23: a GPS
     * watch with blood pressure, pace running, lost-device tracking and disconnect alarms.
     */
    private static final Map<Integer, List<String>> DEVICE_FAMILIES = new HashMap<Integer, List<String>>();

    static {
        // Only types 22 and 23 have entries. Any other type, including the default 0 before
        // setDeviceType, answers false to every predicate.
        DEVICE_FAMILIES.put(22, Arrays.asList("smart", "notificationContent", "messageNotification",
                "userProfile", "language", "userIdBinding"));
        DEVICE_FAMILIES.put(23, Arrays.asList("goGps", "gps", "bloodPressure", "lostDevice", "alarmConnection",
                "paceFlag", "formatDisk", "smart", "userProfile", "language", "userIdBinding"));
    }

    private static Context appContext;
    private static int deviceType;
    private static String clingId;
    private static long dayStart;

    private ClingUtil() {
    }

    /**
     * A missing entry gives null and so false. Type 22 lists "smart", so isSmartModel is true and
     * isGoGpsDevice is false.
     */
    private static boolean has(String family) {
        List<String> families = DEVICE_FAMILIES.get(deviceType);
        return families != null && families.contains(family);
    }

    public static void setDeviceType(int type) {
        deviceType = type;
    }

    public static int getDeviceType() {
        return deviceType;
    }

    /**
     * A family that no type lists, such as peak or series5000, makes its predicate false for every
     * type until the table gains it.
     */
    public static boolean isPeakDevice() { return has("peak"); }
    public static boolean isSeries5000Device() { return has("series5000"); }
    public static boolean isSeries6000Device() { return has("series6000"); }
    public static boolean isSeries7000Device() { return has("series7000"); }
    public static boolean isSeries8000Device() { return has("series8000"); }
    public static boolean isSeries8000VariantDevice() { return has("series8000Variant"); }
    public static boolean isGoGpsDevice() { return has("goGps"); }
    /**
     * Alias predicates like this one ask the same family as the method they call.
     */
    public static boolean isGoGpsModel() { return isGoGpsDevice(); }
    public static boolean isGoGpsPlusDevice() { return has("goGpsPlus"); }
    public static boolean isGoGpsLiteDevice() { return has("goGpsLite"); }
    public static boolean isClassicModel() { return has("classic"); }
    public static boolean isLiteModel() { return has("lite"); }
    public static boolean isProModel() { return has("pro"); }
    public static boolean isSportModel() { return has("sport"); }
    public static boolean isWatchModel() { return has("watch"); }
    public static boolean isSmartModel() { return has("smart"); }
    public static boolean isGpsDevice() { return has("gps"); }
    public static boolean isGpsWatchDevice() { return has("gpsWatch"); }
    public static boolean isSweatSensorDevice() { return has("sweatSensor"); }
    public static boolean isZouqiDevice() { return has("zouqi"); }
    public static boolean isZouqiEightfoldDevice() { return has("zouqiEightfold"); }
    public static boolean isBloodPressureDevice() { return has("bloodPressure"); }
    public static boolean isHealthBandDevice() { return has("healthBand"); }
    public static boolean isSmartWatchDevice() { return has("smartWatch"); }
    public static boolean isThermometerDevice() { return has("thermometer"); }
    public static boolean isBodyTemperatureDevice() { return has("bodyTemperature"); }
    public static boolean isNoSkinTemperatureDevice() { return has("noSkinTemperature"); }
    public static boolean isAlarmConnectionDevice() { return has("alarmConnection"); }
    public static boolean isPaceFlagDevice() { return has("paceFlag"); }
    public static boolean isPaceFlagVariant() { return has("paceFlagVariant"); }
    public static boolean isPaceFlagEdition() { return has("paceFlagEdition"); }
    public static boolean isPaceFlagSeries() { return has("paceFlagSeries"); }
    public static boolean isNoAutoFormatDevice() { return has("noAutoFormat"); }
    public static boolean isNoAutoFormatVariant() { return has("noAutoFormatVariant"); }
    public static boolean isNoAutoFormatEdition() { return has("noAutoFormatEdition"); }
    public static boolean isFormatDiskSupported() { return has("formatDisk"); }
    public static boolean isForceUpgradeModel() { return has("forceUpgrade"); }
    public static boolean isHeartRateUnsupported() { return has("noHeartRate"); }
    public static boolean isLostDeviceEnabled() { return has("lostDevice"); }
    public static boolean isLostDeviceTrackingEnabled() { return isLostDeviceEnabled(); }
    public static boolean isNotificationContentSupported() { return has("notificationContent"); }
    public static boolean useUserIdBinding() { return has("userIdBinding"); }
    public static boolean supportsUserProfile() { return has("userProfile"); }
    public static boolean supportsUserProfileSetting() { return supportsUserProfile(); }
    public static boolean supportsNewReminderProtocol() { return has("newReminderProtocol"); }
    public static boolean supportsMessageNotification() { return has("messageNotification"); }
    public static boolean supportsLanguageSetting() { return has("language"); }
    public static boolean needsUpgradeTrigger() { return has("upgradeTrigger"); }
    public static boolean needsUpgradePause() { return has("upgradePause"); }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isNetworkAvailable() {
        // Before setAppContext the answer is false rather than an exception.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network also counts as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getRegistrationPrefix() {
        return DEVICE_NAME_PREFIX;
    }

    public static String getClientName() {
        return DEVICE_NAME_PREFIX;
    }

    public static void setClingId(String id) {
        clingId = id;
    }

    /** A device id in the form the band advertises it ("prefix id"), to compare with a device name. */
    public static String formatClingId(String id) {
        // Only surrounding spaces are trimmed, so " 0A12 " gives "CLING 0A12".
        return id == null ? null : DEVICE_NAME_PREFIX + " " + id.trim();
    }

    public static void setDayStart(long start) {
        dayStart = start;
    }

    /** >0 when a is the later version, 0 when equal, <0 when older; parts compare as numbers. */
    public static int compareVersion(String a, String b) {
        // "1.10" against "1.9" compares 10 with 9 and is positive, while "1.2" against "1.2.0" is
        // 0 because a missing part counts as 0. Non-digits are dropped, so "2b" reads as 2. split
        // takes a regex, hence the escaped dot.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("\\D", "");
        // A part with no digits, such as "beta", counts as 0.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** s cut to at most maxBytes UTF-8 bytes, never inside a character. */
    public static String truncateUtf8(String s, int maxBytes) {
        int bytes = 0;
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            // Each code point is encoded alone to count its bytes: 1 for ASCII and up to 4 for a
            // character outside the BMP.
            int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + n > maxBytes) {
                break;
            }
            bytes += n;
            // Stepping by charCount moves over both halves of a surrogate pair, so a cut never
            // splits one. For "aé€" with maxBytes 4 the counts are 1, then 2, then 3, which would
            // exceed 4, so the result is "aé".
            i += Character.charCount(cp);
        }
        return s.substring(0, i);
    }

    /** Sweat sugar in mg/dL converted to mmol/L. */
    public static double convertSweatSugar(double raw) {
        // Dividing by 18 turns 90 into 5.0.
        return raw / 18.0;
    }

    public static double getSugarLevel(double sweatSugar) {
        return convertSweatSugar(sweatSugar);
    }

    /** Distance in metres between two points given in degrees. */
    public static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // Location.distanceBetween writes its results into the array; a one-slot array asks only
        // for the distance.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /**
     * Stride of the newest stored trail: its distance (km) in cm over the steps of the stored
     * minutes that overlap it, and those steps per minute of its duration; null without either.
     */
    public static ClingStrideModel getPaceRunningStride() {
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trail =
                TrailRecordDao.getInstance().getLastTrackInfo(BleControlV2.getInstance().getReadableDatabase());
        if (trail == null || trail.totalTime <= 0) {
            return null;
        }
        // The window opens 59 s before the trail's timestamp so that the stored minute it starts
        // in is counted, and it ends at the trail's last second.
        int steps = BleControlV2.getInstance().getSteps(trail.timestamp - 59, trail.timestamp + trail.totalTime - 1);
        if (steps <= 0) {
            return null;
        }
        ClingStrideModel stride = new ClingStrideModel();
        // 1.2 km over 1500 steps gives 1.2 × 100000 / 1500 = 80 cm. Over 600 s those steps give
        // 1500 × 60 / 600 = 150 per minute, and the long multiply keeps steps × 60 from
        // overflowing an int.
        stride.mfDistance = trail.totalDistance * 100000 / steps;
        stride.mnStepRate = (int) (steps * 60L / trail.totalTime);
        return stride;
    }

    /**
     * Rings the phone (the default alarm or ringtone) for durationMs, or vibrates when no tone can
     * be played; 0 gives the short find-phone alert.
     */
    public static void startPhoneAlert(int durationMs) {
        if (appContext == null) {
            return;
        }
        // A zero or negative duration falls back to the 5000 ms find-phone length.
        long ms = durationMs > 0 ? durationMs : FIND_PHONE_ALERT_MS;
        Ringtone tone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (tone != null) {
            tone.play();
            // The method returns at once while the tone plays on; the stop runs on the main thread
            // after ms.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.stop();
                }
            }, ms);
        } else {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The vibration lasts the same ms at default strength; a null vibrator gives no
                // alert at all.
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    public static void updateSportsBubble() {
        // Only logs the day totals, and only when debug logging lets the line through.
        AppLogger.debug(TAG, "sports bubble: %s", AppContext.getInstance().getDayTotalData());
    }

    public static void logEvent(int type, String event) {
        // Written at info level, so it appears whether or not debug mode is on.
        AppLogger.info(TAG, "event %d: %s", type, event);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // A missing key, or a value of another type, gives null rather than a ClassCastException.
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    public static Integer getInteger(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // Any Number is accepted and narrowed with intValue, so 3.7 gives 3; a numeric string
        // gives null.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : null;
    }

    @SuppressWarnings("rawtypes")
    public static ArrayList getList(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // Only an ArrayList passes; any other List implementation gives null.
        return v instanceof ArrayList ? (ArrayList) v : null;
    }
}
