// Stand-in for Google Play services' geofence built by Geofence.Builder.
package com.google.android.gms.location;

final class ParcelableGeofence implements Geofence {
    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final int mTransitionTypes;

    ParcelableGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTransitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public float getRadius() {
        return mRadius;
    }

    @Override
    public int getTransitionTypes() {
        return mTransitionTypes;
    }
}
