/*
 * Holds the SDK's state in a single eagerly created instance that other classes read and write
 * through public fields and getters. setUserId ties the user id, the profile's member id and the
 * profile's name together. The many profile getters all hand out one UserProfileModel object, and
 * the account and region ids are the user id, so a change made through any alias is seen through
 * all of them.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.util.ArrayList;

/**
 * The SDK's app-wide state: the current user and profile, the shared device info, today's totals,
 * the last values sent to the band, sync progress and flags. The SDK has one user (setUserId): it
 * is also the account and the region that bindings are stored under.
 */
public class AppContext {
    /**
     * Created when the class loads, which also runs emptyDayTotal and stamps today's totals with
     * the start of that day.
     */
    private static final AppContext INSTANCE = new AppContext();

    public String clingId;
    public boolean bluetoothEnabled;
    public int syncProgress;
    public int syncState;
    public String deviceName;
    public String deviceLabel;
    public String boundDeviceId;
    public PERIPHERAL_DEVICE_INFO_CONTEXT boundDeviceInfo;
    /**
     * Starts as an empty object, so getDeviceInfo never returns null; boundDeviceInfo starts null.
     */
    public PERIPHERAL_DEVICE_INFO_CONTEXT currentDeviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
    public int userId;
    public boolean loggedIn;
    public boolean autoInitNetwork;
    public ArrayList<PERIPHERAL_WEATHER_DATA> weatherInfo;
    public PERIPHERAL_GOGPS_ACCDATACONFIG accDataConfig;
    public PERIPHERAL_VOC_AIRINFO airInfo;
    public PERIPHERAL_GOGPS_ARROW arrowData;
    public PERIPHERAL_VOC_LOCATIONINFO locationInfo;
    public PERIPHERAL_GOGPS_VIBRATION vibraData;

    private final UserProfileModel userProfile = new UserProfileModel();
    /**
     * A second, separate profile; it is never the same object as userProfile.
     */
    private final UserProfileModel prewriteUserProfile = new UserProfileModel();
    private final ArrayList<Long> minuteTimeStampList = new ArrayList<Long>();
    /**
     * Not final because setDayTotalData replaces it, unlike dayTotalExtra, which only changes in
     * place.
     */
    private DayTotalDataModel dayTotalData = emptyDayTotal();
    private final DayTotalDataModel dayTotalExtra = emptyDayTotal();
    private ClingCallSmsModel callSmsModel;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    private static DayTotalDataModel emptyDayTotal() {
        // Every total starts at 0 and the one object field at null; the first argument is the
        // local start of today at the time of the call.
        return new DayTotalDataModel(AgeCalculator.getDayStart(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0);
    }

    /** The uid the host registers with becomes the SDK user, its member id and its account name. */
    public void setUserId(int uid) {
        userId = uid;
        userProfile.mMemberId = uid;
        userProfile.mstrUserName = String.valueOf(uid);
        // Only a positive uid counts as logged in, so setUserId(0) sets the name "0" but loggedIn
        // false. setUserId(42) gives member id 42 and name "42".
        loggedIn = uid > 0;
    }

    public int getUserId() {
        return userId;
    }

    public int getAccountId() {
        return userId;
    }

    public int getRegionId() {
        return userId;
    }

    public UserProfileModel getUserProfile() {
        return userProfile;
    }

    public UserProfileModel getPrewriteUserProfile() {
        return prewriteUserProfile;
    }

    public UserProfileModel getCurrentUser() {
        return userProfile;
    }

    public UserProfileModel getAccountInfo() {
        return userProfile;
    }

    public UserProfileModel getProperty() {
        return userProfile;
    }

    public UserProfileModel getDeviceConfig() {
        return userProfile;
    }

    public void setCallSmsModel(ClingCallSmsModel m) {
        callSmsModel = m;
    }

    public ArrayList<Long> getMinuteTimeStampList() {
        // The live list is returned, so callers add and clear timestamps on it directly.
        return minuteTimeStampList;
    }

    public PERIPHERAL_DEVICE_INFO_CONTEXT getDeviceInfo() {
        return currentDeviceInfo;
    }

    public DayTotalDataModel getDayTotalData() {
        return dayTotalData;
    }

    public DayTotalDataModel getDayTotal() {
        return getDayTotalData();
    }

    public void setDayTotalData(DayTotalDataModel m) {
        dayTotalData = m;
    }

    public DayTotalDataModel getDayTotalExtra() {
        return dayTotalExtra;
    }
}
