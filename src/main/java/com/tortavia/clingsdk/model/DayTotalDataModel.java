/*
 * Holds one day's totals as public fields. They are filled either one by one after the empty
 * constructor or all at once through the long constructor or setDayTotalModel. The long
 * constructor only forwards to setDayTotalModel, so both paths assign the fields in one place. A
 * new field must be added to both parameter lists, to the setter body and to toString, which lists
 * every field for logs.
 */
package com.tortavia.clingsdk.model;

/**
 * Totals of one day, stamped with the day start in epoch seconds. The "extra" values (blood
 * pressure time and count, weight, body fat, HRV time and count, body temperature) come from
 * manual or separate measurements.
 */
public class DayTotalDataModel {
    public long mlEpoch;
    public int mnCalories;
    public int mnDistance;
    public int mnHrMax;
    public int mRstepTotal;
    public int mnSleepTime;
    public int mWstepTotal;
    public int mnStepTotal;
    public double mSkinTemperature;
    public int mWakeupTimes;
    public float mSleepEfficent;
    public double mCaloriesSport;
    public double mCaloriesMetablism;
    public int mSportsTimeTotal;
    public int mnActType;
    public int mnPressend;
    public int mnBPlp;
    public int mnBPhp;
    public int mnUV;
    public long mlBPtime;
    public int mnBPcount;
    public double mdWeight;
    public double mdBodyFat;
    public int mnIsmanual;
    public long mlTime;
    public int mnCount;
    public String msClingId;
    public double mBodyTemp;
    public double mdSweatSugar;
    public double mdSweatSugarConverted;
    public double mdLacticAcid;
    public int mnSpo2;
    public double mdAtmo;

    /**
     * Leaves every number at 0 and msClingId null until fields are set.
     */
    public DayTotalDataModel() {
    }

    /**
     * The parameter order matches setDayTotalModel exactly; many neighbours share a type, so
     * swapping two ints or two doubles still compiles and stores the values in the wrong fields.
     */
    public DayTotalDataModel(long epoch, int cals, int dist, int hrMax, int slowStepCount, int sleepTime,
                             int fastStepCount, int stepCount, float skinTemperature, int wakeupTimes,
                             float sleepEfficiency, double caloriesSport, double caloriesMetabolism,
                             int sportsTimeTotal, int actType, int pressend, int bplp, int bphp, int uv,
                             long bpTime, int bpCount, double weight, double bodyFat, int isManual,
                             long hrStdvTime, int hrStdvCount, String clingId, double bodyTemp,
                             double sweatSugar, double sweatSugarConverted, double lacticAcid, int spo2,
                             double atmo) {
        setDayTotalModel(epoch, cals, dist, hrMax, slowStepCount, sleepTime, fastStepCount, stepCount,
                skinTemperature, wakeupTimes, sleepEfficiency, caloriesSport, caloriesMetabolism,
                sportsTimeTotal, actType, pressend, bplp, bphp, uv, bpTime, bpCount, weight, bodyFat,
                isManual, hrStdvTime, hrStdvCount, clingId, bodyTemp, sweatSugar, sweatSugarConverted,
                lacticAcid, spo2, atmo);
    }

    /**
     * Overwrites every field, so one instance can be reused for another day with no reset first;
     * nothing is checked or clamped, mnIsmanual is stored as given rather than worked out from the
     * other values, and a null clingId is stored as null.
     */
    public void setDayTotalModel(long epoch, int cals, int dist, int hrMax, int slowStepCount, int sleepTime,
                                 int fastStepCount, int stepCount, float skinTemperature, int wakeupTimes,
                                 float sleepEfficiency, double caloriesSport, double caloriesMetabolism,
                                 int sportsTimeTotal, int actType, int pressend, int bplp, int bphp, int uv,
                                 long bpTime, int bpCount, double weight, double bodyFat, int isManual,
                                 long hrStdvTime, int hrStdvCount, String clingId, double bodyTemp,
                                 double sweatSugar, double sweatSugarConverted, double lacticAcid, int spo2,
                                 double atmo) {
        mlEpoch = epoch;
        mnCalories = cals;
        mnDistance = dist;
        mnHrMax = hrMax;
        // The parameter names fix the mapping: slowStepCount goes to mRstepTotal and fastStepCount
        // goes to mWstepTotal.
        mRstepTotal = slowStepCount;
        mnSleepTime = sleepTime;
        mWstepTotal = fastStepCount;
        mnStepTotal = stepCount;
        // The float is widened to double, so 36.6f is stored and printed as 36.599998474121094,
        // not 36.6.
        mSkinTemperature = skinTemperature;
        mWakeupTimes = wakeupTimes;
        // sleepEfficiency stays a float, unlike the other fractional values, which are doubles.
        mSleepEfficent = sleepEfficiency;
        mCaloriesSport = caloriesSport;
        mCaloriesMetablism = caloriesMetabolism;
        mSportsTimeTotal = sportsTimeTotal;
        mnActType = actType;
        mnPressend = pressend;
        mnBPlp = bplp;
        mnBPhp = bphp;
        mnUV = uv;
        mlBPtime = bpTime;
        mnBPcount = bpCount;
        mdWeight = weight;
        mdBodyFat = bodyFat;
        mnIsmanual = isManual;
        // mlTime and mnCount hold the HRV time and count (hrStdvTime, hrStdvCount); the blood
        // pressure time and count go to mlBPtime and mnBPcount instead.
        mlTime = hrStdvTime;
        mnCount = hrStdvCount;
        msClingId = clingId;
        mBodyTemp = bodyTemp;
        mdSweatSugar = sweatSugar;
        mdSweatSugarConverted = sweatSugarConverted;
        mdLacticAcid = lacticAcid;
        mnSpo2 = spo2;
        mdAtmo = atmo;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order; doubles print in Java's full form and a null
        // msClingId prints as null.
        return "DayTotalDataModel{" +
                "mlEpoch=" + mlEpoch +
                ", mnCalories=" + mnCalories +
                ", mnDistance=" + mnDistance +
                ", mnHrMax=" + mnHrMax +
                ", mRstepTotal=" + mRstepTotal +
                ", mnSleepTime=" + mnSleepTime +
                ", mWstepTotal=" + mWstepTotal +
                ", mnStepTotal=" + mnStepTotal +
                ", mSkinTemperature=" + mSkinTemperature +
                ", mWakeupTimes=" + mWakeupTimes +
                ", mSleepEfficent=" + mSleepEfficent +
                ", mCaloriesSport=" + mCaloriesSport +
                ", mCaloriesMetablism=" + mCaloriesMetablism +
                ", mSportsTimeTotal=" + mSportsTimeTotal +
                ", mnActType=" + mnActType +
                ", mnPressend=" + mnPressend +
                ", mnBPlp=" + mnBPlp +
                ", mnBPhp=" + mnBPhp +
                ", mnUV=" + mnUV +
                ", mlBPtime=" + mlBPtime +
                ", mnBPcount=" + mnBPcount +
                ", mdWeight=" + mdWeight +
                ", mdBodyFat=" + mdBodyFat +
                ", mnIsmanual=" + mnIsmanual +
                ", mlTime=" + mlTime +
                ", mnCount=" + mnCount +
                ", msClingId=" + msClingId +
                ", mBodyTemp=" + mBodyTemp +
                ", mdSweatSugar=" + mdSweatSugar +
                ", mdSweatSugarConverted=" + mdSweatSugarConverted +
                ", mdLacticAcid=" + mdLacticAcid +
                ", mnSpo2=" + mnSpo2 +
                ", mdAtmo=" + mdAtmo +
                '}';
    }
}
