/*
 * Holds one device as read from a server JSON object: its sid, name, area, zone and type, a list
 * of faults, and two optional levels. The constructor sets every field once, and getters read
 * them.
 */
package com.garlenex.fourSecure.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class Device {
    private String sid;
    private String name;
    private String area;
    private String zone;
    private String type;
    private ArrayList<String> statusFault = new ArrayList<>();
    private String co2Level;
    private String aqsLevel;

    public Device(JSONObject json) {
        // optString gives "" for a missing key, so these five strings are never null.
        sid = json.optString("sid");
        name = json.optString("name");
        area = json.optString("area");
        zone = json.optString("zone");
        type = json.optString("type");
        JSONArray faults = json.optJSONArray("statusFault");
        // A missing or non-array "statusFault" leaves the fault list empty.
        if (faults != null) {
            for (int i = 0; i < faults.length(); i++) {
                statusFault.add(faults.optString(i));
            }
        }
        // isNull is true for a missing key and for JSON null, and both give null. A number such as
        // 800 becomes the string "800".
        co2Level = json.isNull("co2Level") ? null : json.optString("co2Level", null);
        aqsLevel = json.isNull("aqsLevel") ? null : json.optString("aqsLevel", null);
    }

    public String getSid() { return sid; }

    public String getName() { return name; }

    public String getArea() { return area; }

    public String getZone() { return zone; }

    public String getType() { return type; }

    public ArrayList<String> getStatusFault() { return statusFault; }

    public String getCO2Level() { return co2Level; }

    public String getAQSLevel() { return aqsLevel; }
}
