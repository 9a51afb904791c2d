/*
 * Holds the user's profile and band settings as public fields that callers edit in place. The
 * nested settings objects are created along with the profile, so none of them is null unless a
 * caller replaces it. updateHealthBits is the only method with logic: it stores a mask computed
 * from ClingUtil's checks on the current band. The mask is not recomputed when it is read, so it
 * reflects the band as of the last call.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.util.ClingUtil;

/**
 * The user's profile and settings. Lengths are in cm, weight in kg, mBirthday is "yyyy-MM-dd".
 * The defaults match those of PERIPHERAL_USER_PROFILE, so a profile built from a fresh model
 * sends the band the same values.
 */
public class UserProfileModel {
    private static final int HEALTH_BIT_HEART_RATE = 0x01;
    private static final int HEALTH_BIT_SKIN_TEMPERATURE = 0x02;
    private static final int HEALTH_BIT_BLOOD_PRESSURE = 0x04;
    private static final int HEALTH_BIT_BODY_TEMPERATURE = 0x08;
    private static final int HEALTH_BIT_SWEAT = 0x10;

    public int mMemberId;
    public String mstrUserName;
    public String mstrClingId;
    public float mMemberHight;
    public float mMemberWeight;
    public float mStepLength = 75;
    /**
     * Starts at 105, thirty more than the default step length;
     * DeviceListRequester.requestUserProfile replaces it with the server's "runlength" when that
     * value is present.
     */
    public int mnRunLength = 75 + 30;
    public int mnStepRateForRunLength = 172;
    public int mnRunIndoorLength = 100;
    public int mnUnitType;
    public int mnAge;
    public String mBirthday;
    public int mGender;
    public int mnHrAlarmRate = 75;
    public float mfStAlarmValue = 37.3f;
    public float mfStMinAlarmValue = 27.3f;
    public int mnPaceAlarmZone;
    public int calAlarmEn;
    public int calAlarmValue = 1000;
    public int stepAlarmEn = 1;
    public int stepAlarmValue = 10000;

    public DeviceConfiguration mTagDeviceCFG = new DeviceConfiguration();
    public DeviceNotification mTagDevicePush = new DeviceNotification();
    public AppConfiguration mTagAppConfiguration = new AppConfiguration();
    public UserProfileCfg mUPCfg = new UserProfileCfg();
    public HealthInfo mHealthInfo = new HealthInfo();

    /**
     * Sets mHealthInfo.level to the health values the current band measures, one bit each:
     * 0x01 heart rate, 0x02 skin temperature, 0x04 blood pressure, 0x08 body temperature,
     * 0x10 sweat. With no band (device type 0) the level is 0.
     */
    public void updateHealthBits() {
        // Starts from 0 on each call, so bits left from a previous band are cleared rather than
        // kept.
        int level = 0;
        if (ClingUtil.getDeviceType() != 0) {
            // Heart rate and skin temperature are set unless the band reports them unsupported,
            // while the later bits need a positive check; for example, a blood-pressure band that
            // also supports the first two gives 0x01 | 0x02 | 0x04 = 0x07.
            if (!ClingUtil.isHeartRateUnsupported()) {
                level |= HEALTH_BIT_HEART_RATE;
            }
            if (!ClingUtil.isNoSkinTemperatureDevice()) {
                level |= HEALTH_BIT_SKIN_TEMPERATURE;
            }
            if (ClingUtil.isBloodPressureDevice()) {
                level |= HEALTH_BIT_BLOOD_PRESSURE;
            }
            // Either check sets the same bit, so a band that passes both still adds 0x08 only
            // once.
            if (ClingUtil.isBodyTemperatureDevice() || ClingUtil.isThermometerDevice()) {
                level |= HEALTH_BIT_BODY_TEMPERATURE;
            }
            if (ClingUtil.isSweatSensorDevice()) {
                level |= HEALTH_BIT_SWEAT;
            }
        }
        // Replaces the previous level; nothing else in this class reads it.
        mHealthInfo.level = level;
    }

    public static class AppConfiguration {
        public AppCfgSync appCfgSync = new AppCfgSync();
    }

    /**
     * Automatic sync window: from hour nBeginTime to hour nEndTime, at most every nSyncPeriod
     * seconds.
     */
    public static class AppCfgSync {
        /**
         * In a new instance the switch is false and every hour and the period are 0.
         */
        public boolean bSyncIntervalEnable;
        public int nBeginTime;
        public int nEndTime;
        public int nSyncPeriod;
    }

    /**
     * Settings shown on the band. Bed and wakeup times are hour and minute; the lead times are
     * minutes.
     */
    public static class UserProfileCfg {
        public String mstrNickNm;
        public int mnDisplayOrientation;
        public int mnSleepAlarmDayofWeek;
        public int mnBedHr;
        public int mnBedMin;
        public int mnLeadBedTime;
        public int mnWakeupHr;
        public int mnWakeupMin;
        public int mnLeadWakeupTime;
        /**
         * Starts with all sixteen low bits set, unlike the other int fields here, which start at
         * 0.
         */
        public int mnScreenDisplayOption = 0xFFFF;
        public int mnTouchVirbration;
        public int mnDailyGoal;
        public int mnTrainingDisplayOption = PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE;

        @Override
        public String toString() {
            return "UserProfileCfg{" +
                    "mstrNickNm=" + mstrNickNm +
                    ", mnDisplayOrientation=" + mnDisplayOrientation +
                    ", mnSleepAlarmDayofWeek=" + mnSleepAlarmDayofWeek +
                    ", mnBedHr=" + mnBedHr +
                    ", mnBedMin=" + mnBedMin +
                    ", mnLeadBedTime=" + mnLeadBedTime +
                    ", mnWakeupHr=" + mnWakeupHr +
                    ", mnWakeupMin=" + mnWakeupMin +
                    ", mnLeadWakeupTime=" + mnLeadWakeupTime +
                    ", mnScreenDisplayOption=" + mnScreenDisplayOption +
                    ", mnTouchVirbration=" + mnTouchVirbration +
                    ", mnDailyGoal=" + mnDailyGoal +
                    ", mnTrainingDisplayOption=" + mnTrainingDisplayOption +
                    '}';
        }
    }

    /**
     * Holds the bit mask written by updateHealthBits; it stays 0 until that runs.
     */
    public static class HealthInfo {
        public int level;
    }
}
