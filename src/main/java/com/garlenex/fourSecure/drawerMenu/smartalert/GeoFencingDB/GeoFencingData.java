/*
 * Holds one row of the geofencing table in memory. GeoFencingDatabaseHandler builds it column by
 * column from a cursor and reads it back through the getters when writing. The user and MAC ids
 * have no setters, so they are fixed at construction; the other fields can be changed before the
 * object is saved again.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB;

/**
 * One geofence per user. {@code panelName} is the geofence request id, {@code method} the
 * transition mask (1 enter, 2 exit, 3 both), {@code inGeofencingClient} 1 once it is registered.
 */
public class GeoFencingData {
    /**
     * userId is also the primary key of the table, so saving a second object with the same userId
     * overwrites the first.
     */
    private String userId;
    private String macId;
    private String panelName;
    private float lat;
    private float lon;
    private float radius;
    private int enable;
    private int method;
    private int inGeofencingClient;

    public GeoFencingData(String userId, String macId, String panelName, float lat, float lon, float radius,
                          int enable, int method, int inGeofencingClient) {
        this.userId = userId;
        this.macId = macId;
        this.panelName = panelName;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.enable = enable;
        this.method = method;
        this.inGeofencingClient = inGeofencingClient;
    }

    public String getUserId() { return userId; }

    public String getMacId() { return macId; }

    public String getPanelName() { return panelName; }

    public void setPanelName(String panelName) { this.panelName = panelName; }

    public float getLat() { return lat; }

    public void setLat(float lat) { this.lat = lat; }

    /**
     * getLong and setLong carry the lon field, and Kotlin sees this pair as the property long.
     */
    public float getLong() { return lon; }

    public void setLong(float lon) { this.lon = lon; }

    public float getRadius() { return radius; }

    public void setRadius(float radius) { this.radius = radius; }

    /**
     * isEnable and getEnable return the same int, and so do isInGeofencingClient and
     * getInGeofencingClient.
     */
    public int isEnable() { return enable; }

    public int getEnable() { return enable; }

    public void setEnable(int enable) { this.enable = enable; }

    public int getMethod() { return method; }

    public void setMethod(int method) { this.method = method; }

    public int isInGeofencingClient() { return inGeofencingClient; }

    public int getInGeofencingClient() { return inGeofencingClient; }

    public void setInGeofencingClient(int inGeofencingClient) { this.inGeofencingClient = inGeofencingClient; }
}
