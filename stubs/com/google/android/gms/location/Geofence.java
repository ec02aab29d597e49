// Stand-in for Google Play services' com.google.android.gms.location.Geofence (+ Builder):
// a circular region with the transitions it reports.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    final class Builder {
        private String mRequestId;
        private int mTransitionTypes;
        private long mExpirationDuration = Long.MIN_VALUE;
        private boolean mRegionSet;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mRegionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (mRequestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (mTransitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if (!mRegionSet) throw new IllegalArgumentException("Geofence region not set.");
            if (mExpirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            // Expiration is required but not passed on, so the built geofence never expires,
            // unlike Play services, which drops a geofence once its duration has elapsed.
            return new ParcelableGeofence(mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes);
        }
    }
}
