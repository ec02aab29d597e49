// Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest (+ Builder).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return new ArrayList<>(mGeofences);
    }

    public static final class Builder {
        private final ArrayList<Geofence> mGeofences = new ArrayList<>();

        /**
         * The trigger is ignored in this stub, while Play services keeps it in the built request.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    if (geofence == null) throw new IllegalArgumentException("Geofence must not be null.");
                    mGeofences.add(geofence);
                }
            }
            return this;
        }

        public GeofencingRequest build() {
            if (mGeofences.isEmpty()) throw new IllegalArgumentException("No geofence has been added to this request.");
            return new GeofencingRequest(new ArrayList<>(mGeofences));
        }
    }
}
