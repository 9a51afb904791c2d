/*
 * Builds the profile record sent to a peripheral from an app-side UserProfileModel, along with the
 * bit masks and option codes its int fields use. The constructor copies measurements, units,
 * display pages, alarm settings and sleep times. It subtracts a lead time from the bed and wakeup
 * times and scales two float alarm values into tenths. Any field the source model leaves out keeps
 * its field initializer, and toString decodes the flags into a readable log line.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.model.UserProfileModel;

public class PERIPHERAL_USER_PROFILE {
    private static final String TAG = PERIPHERAL_USER_PROFILE.class.getSimpleName();
    /**
     * The constructor stores this flag in app_setting whenever it is given a non-null model.
     */
    public static final int CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION =      0x0001;

    /**
     * Screen page bits, one per page, combined with OR into screen_display_option; the listing
     * order does not follow bit order, since ACTIVE_TIME is 0x0008 and DISTANCE is 0x0002.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP              = 0x0001;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME       = 0x0008;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE          = 0x0002;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES          = 0x0004;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE        = 0x0010;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_WEATHER           = 0x0020;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_PM2P5             = 0x0040;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING     = 0x0100;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ANALYSIS          = 0x0200;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP         = 0x0400;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV                = 0x0800;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_BP                = 0x1000;

    /**
     * STEP, HEART_RATE and START_RUNNING give 0x0001 | 0x0010 | 0x0100 = 0x0111.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_PACE = (
            PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING
    );

    /**
     * 0x0001 | 0x0002 | 0x0004 | 0x0010 | 0x0400 | 0x0008 = 0x041F.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_NFC = (
            PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME
    );

    /**
     * Adds UV (0x0800) to the same pages as the NFC default, giving 0x0C1F.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_UV = (
            PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE
    );

    /**
     * STEP and HEART_RATE only, 0x0011.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_LEMON2 = (
            PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
                    PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE
    );


    /**
     * Training page bits, combined with OR into training_display_option.
     */
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE = 0x0001;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME = 0x0002;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE = 0x0004;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_STRIDE = 0x0008;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE = 0x0010;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE = 0x0020;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES = 0x0040;

    /**
     * Every training bit except STRIDE: 0x01 | 0x02 | 0x04 | 0x10 | 0x20 | 0x40 = 0x77.
     */
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE = (
            PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE |
                    PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME |
                    PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE |
                    PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE |
                    PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE |
                    PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES);
    /**
     * Values for bit 0x01 of units_type, which toString reads as International or English.
     */
    public static final int PERIPHERAL_PROFILE_METRICS_INTERNATIONAL = 0x0000;
    public static final int PERIPHERAL_PROFILE_METRICS_ENGLISH = 0x0001;

    /**
     * Both enable flags use the same bit 0x0080, so the low bits stay free for a value, as in the
     * pace default below.
     */
    public static final int PERIPHERAL_PROFILE_HR_ALARM_ENABLE = 0x0080;
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_ENABLE = 0x0080;

    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_OFF = 0;
    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON = 1;

    /**
     * The enable bit plus zone 6, giving 0x86; toString tests this bit to print Enabled or
     * Disabled.
     */
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_DEFAULT_VALUE = (PERIPHERAL_PROFILE_PACE_ALARM_ENABLE | 6);
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_VERTICAL = 0;
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL = 1;



    /**
     * Holds one of the CALORIES_DISPLAY_TYPE_* codes; no constructor sets it, so it stays 0 (ALL)
     * unless a caller assigns it.
     */
    public int caloryDisplayType = 0x00;
    public static final int CALORIES_DISPLAY_TYPE_ALL = 0;
    public static final int CALORIES_DISPLAY_TYPE_ACTIVE = 1;

    /**
     * Defaults used when the no-argument constructor is called; the model constructor overwrites
     * all four from the model.
     */
    public int calAlarmEn = 0x00;
    public int calAlarmValue = 1000;
    public int stepAlarmEn = 0x01;
    public int stepAlarmValue = 10000;

    public PERIPHERAL_USER_PROFILE(){

    }
    /**
     * Java runs the field initializers below before this body, so each assignment here overrides a
     * default and anything skipped keeps it. With a null model every field stays at its
     * initializer.
     */
    public PERIPHERAL_USER_PROFILE(UserProfileModel upm){
        if(upm != null){
            AppLogger.trace(TAG);
            height_in_cm = (int)upm.mMemberHight;
            weight_in_kg = (int)upm.mMemberWeight;
            stride_length_in_cm = (int)upm.mStepLength;
            stride_length_run_in_cm = upm.mnRunLength;
            stepRateForRunLength = upm.mnStepRateForRunLength;
            units_type = upm.mnUnitType;
            // Nickname, orientation, sleep and wake times, display options, goal and age are only
            // copied when this config exists; otherwise age stays 0.
            if(upm.mUPCfg != null){
                AppLogger.debug(TAG, "upm.mUPCfg is:" + upm.mUPCfg.toString());
                nickname = upm.mUPCfg.mstrNickNm;
                // Stores the nickname's encoded byte count in the platform default charset, which
                // can exceed the char count for non-ASCII names.
                nickname_len = nickname != null ? nickname.getBytes().length : 0;
                clock_orientation = upm.mUPCfg.mnDisplayOrientation;
                sleep_alarm_day_of_week = upm.mUPCfg.mnSleepAlarmDayofWeek;
                bed_hr = upm.mUPCfg.mnBedHr;
                // Moves bedtime earlier by the lead minutes and borrows an hour when the minutes
                // go negative. For example, 0:10 with a 30-minute lead gives -20, then 40 with
                // hour -1, which wraps to 23:40.
                bed_min = upm.mUPCfg.mnBedMin - upm.mUPCfg.mnLeadBedTime;
                if(bed_min < 0){
                    bed_min += 60;
                    bed_hr--;
                }
                if(bed_hr < 0){
                    bed_hr += 24;
                }
                wakeup_hr = upm.mUPCfg.mnWakeupHr;
                // Same borrow and wrap as bedtime: 6:05 with a 15-minute lead becomes 5:50.
                wakeup_min = upm.mUPCfg.mnWakeupMin - upm.mUPCfg.mnLeadWakeupTime;
                if(wakeup_min < 0){
                    wakeup_min += 60;
                    wakeup_hr--;
                }
                if(wakeup_hr < 0){
                    wakeup_hr += 24;
                }
                screen_display_option = upm.mUPCfg.mnScreenDisplayOption;
                touch_virbration = upm.mUPCfg.mnTouchVirbration;
                daily_goal = upm.mUPCfg.mnDailyGoal;
                training_display_option = upm.mUPCfg.mnTrainingDisplayOption;
                // An age under 10 with a birthday set is recomputed from the birthday and also
                // written back into the source model.
                if(upm.mnAge < 10 && upm.mBirthday != null) {
                    upm.mnAge = AgeCalculator.getAge(upm.mBirthday);
                }
                age = upm.mnAge;

            }
            sex = upm.mGender;
            stride_length_run_indoor_in_cm = upm.mnRunIndoorLength;
            hr_alarm_rate = upm.mnHrAlarmRate;
            // Scales to tenths and truncates toward zero, so 37.3 becomes 373 and 37.25 becomes
            // 372.
            st_alarm_value = (short)(upm.mfStAlarmValue * 10);
            st_min_alarm_value = (short)(upm.mfStMinAlarmValue * 10);
            pace_alarm_zone = upm.mnPaceAlarmZone;

            calAlarmEn = upm.calAlarmEn;
            calAlarmValue = upm.calAlarmValue;
            stepAlarmEn = upm.stepAlarmEn;
            stepAlarmValue = upm.stepAlarmValue;

            // Set unconditionally here, while the no-argument constructor leaves app_setting at 0.
            app_setting = CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION;
            // healthinfolevel stays 0 when the model has no health info.
            if(upm.mHealthInfo != null){
                healthinfolevel = upm.mHealthInfo.level;
            }
        }
    }

    /**
     * The run stride default is the walking default plus 30, giving 105.
     */
    public int stride_length_in_cm = 75;
    public int stride_length_run_in_cm = 75 + 30;
    public int stepRateForRunLength = 172;
    public int height_in_cm;
    public int weight_in_kg;
    public int units_type = 0x00;
    public int age;
    public int sex;
    public String nickname;
    public int nickname_len = 0;
    public int clock_orientation = 0x00;
    public int sleep_alarm_day_of_week = 0;
    public int bed_hr = 0;
    public int bed_min = 0;
    public int wakeup_hr = 0;
    public int wakeup_min = 0;
    /**
     * 0xFFFF sets all sixteen low bits, which turns on every screen page bit defined above.
     */
    public int screen_display_option = 0xFFFF;
    public int touch_virbration = PERIPHERAL_PROFILE_TOUCH_VIRBRATION_OFF;
    public int daily_goal;
    public int training_display_option = PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE;
    public int stride_length_run_indoor_in_cm = 100;
    public int hr_alarm_rate = 75;
    /**
     * Both alarm values are stored in tenths, matching the scaling done in the constructor: 373
     * and 273.
     */
    public short st_alarm_value = (short)373;
    public short st_min_alarm_value = (short)(27.3 * 10);
    public int pace_alarm_zone;
    public int app_setting;
    public int healthinfolevel;

    @Override
    public String toString(){
        // units_type is read as three independent bits: 0x01 for the metric system, 0x02 for the
        // temperature unit and 0x04 for the clock format. A sex of 0 prints Male and any other
        // value prints Female.
        String s =  "height: " + height_in_cm + "cm;" +
                " weight: " + weight_in_kg + "kg;" +
                " walk stride: " + stride_length_in_cm + "cm;" +
                " run stride: " + stride_length_run_in_cm + "cm;" +
                " run step rate: " + stepRateForRunLength + "steps;" +
                " metric: " + (((units_type & 0x01) == 0) ? "International" : "English") +
                " tempunit: " + (((units_type & 0x02) == 0) ? "cel" : "fah") +
                " timeunit: " + (((units_type & 0x04) == 0) ? "24" : "12") +
                "; nickname: " + nickname +
                ", length: " + nickname_len +
                "; Orientation: " + (((clock_orientation  == PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL) ? "Landscape" : "Portait")) +
                String.format("; sleep_alarm_day_of_week: 0x%x", sleep_alarm_day_of_week)+
                "; bed time: " + bed_hr + ":" + bed_min +
                "; wakeup time: " + wakeup_hr + ":" + wakeup_min +
                String.format( "; screen page: 0x%x", screen_display_option) +
                "; touch virbration: " + (touch_virbration == PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON) +
                "; daily goal: " + daily_goal +
                String.format("; training page: 0x%x", training_display_option) +
                "; age: " + age +
                "; sex: " + ((sex == 0) ? "Male" : "Female") +
                "; indoor stride: " + stride_length_run_indoor_in_cm + ""
                + "; hr alarm: " + hr_alarm_rate + "%"
                + "; st alarm: " + st_alarm_value
                + "; st min alarm: " + st_min_alarm_value
                + String.format("; pace alarm(%s): 0x%x", (pace_alarm_zone & PERIPHERAL_PROFILE_PACE_ALARM_ENABLE) > 0 ? "Enabled" : "Disabled", pace_alarm_zone)
                + "; app_setting: " + app_setting
                + "; caloryDisplayType: " + caloryDisplayType
                + "; calAlarmEn: " + calAlarmEn
                + "; calAlarmValue: " + calAlarmValue
                + "; stepAlarmEn: " + stepAlarmEn
                + "; stepAlarmValue: " + stepAlarmValue;
        return s;
    }
}
