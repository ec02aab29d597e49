/*
 * Turns one healthcare-device object from the server into a Medical, with one Measurement per
 * entry of its measurements array. Type, area, zone and sid use JSONObject.optString, so a missing
 * key gives an empty string. Name and all measurement values go through the private optString
 * helper instead, so a missing or JSON-null key gives null. Each Measurement takes the record's
 * single time as the date of each group of values that record carries.
 */
package com.garlenex.fourSecure.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A healthcare device and its latest measurements, one per health user. */
public class Medical {
    private String type;
    private String area;
    private String zone;
    private String name;
    private String sid;
    /**
     * Stays empty when measurements is absent; filled once by the constructor, in array order.
     */
    private List<Measurement> mMeasurements = new ArrayList<>();

    public Medical(JSONObject json) {
        type = json.optString("type");
        area = json.optString("area");
        zone = json.optString("zone");
        // Goes through the helper, unlike the fields around it, so an absent name is null rather
        // than an empty string.
        name = optString(json, "name");
        sid = json.optString("sid");
        // optJSONArray gives null for a missing key or for a value that is not an array, and both
        // leave the list empty.
        JSONArray measurements = json.optJSONArray("measurements");
        if (measurements != null) {
            for (int i = 0; i < measurements.length(); i++) {
                // optJSONObject gives null for an element that is not an object; that Measurement
                // then gets a null json, which the helper turns into all-null fields.
                mMeasurements.add(new Measurement(measurements.optJSONObject(i)));
            }
        }
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSON null, so either gives null; with a
        // value present, optString returns it as text, e.g. a numeric 120 becomes "120".
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    public String getType() { return type; }

    public String getArea() { return area; }

    public String getZone() { return zone; }

    public String getName() { return name; }

    public String getSid() { return sid; }

    /**
     * Returns the live list, not a copy.
     */
    public List<Measurement> getmMeasurements() { return mMeasurements; }

    /** The latest record of one health user; its `time` is yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    public static class Measurement {
        private String mName;
        private String mBp_Data;
        private String mSystolic;
        private String mDiastolic;
        private String mPulse;
        private String mBg_Data;
        private String mGlucose;
        private String mWeight;
        private String mWeightLatestDate;
        private String mTemperature;
        private String mTemperatureLatestDate;
        private String mTakenLatestDate;

        /**
         * Each date below is set only when the record carries that value, so a date is null
         * exactly when its values are absent.
         */
        public Measurement(JSONObject json) {
            mName = optString(json, "name");
            mSystolic = optString(json, "systolic");
            mDiastolic = optString(json, "diastolic");
            mPulse = optString(json, "pulse");
            mGlucose = optString(json, "glucose");
            mWeight = optString(json, "weight");
            mTemperature = optString(json, "temperature");
            // A record's time dates the values it carries.
            String time = optString(json, "time");
            // Example: a record with pulse "72" and time T but no systolic or diastolic gets
            // mBp_Data T; a record holding only weight leaves mBp_Data null and sets
            // mWeightLatestDate to T.
            mBp_Data = mSystolic != null || mDiastolic != null || mPulse != null ? time : null;
            mBg_Data = mGlucose != null ? time : null;
            mWeightLatestDate = mWeight != null ? time : null;
            mTemperatureLatestDate = mTemperature != null ? time : null;
            // Always the record's time, whatever values it carries, so it can be set while every
            // value date is null.
            mTakenLatestDate = time;
        }

        public String getmName() { return mName; }

        public String getmBp_Data() { return mBp_Data; }

        public String getmSystolic() { return mSystolic; }

        public String getmDiastolic() { return mDiastolic; }

        public String getmPulse() { return mPulse; }

        public String getmBg_Data() { return mBg_Data; }

        public String getmGlucose() { return mGlucose; }

        public String getmWeight() { return mWeight; }

        public String getmWeightLatestDate() { return mWeightLatestDate; }

        public String getmTemperature() { return mTemperature; }

        public String getmTemperatureLatestDate() { return mTemperatureLatestDate; }

        public String getmTakenLatestDate() { return mTakenLatestDate; }
    }
}
