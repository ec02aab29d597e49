// Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient: keeps, for
// each application, the geofences it was given together with the PendingIntent to notify, as the
// location service does (adding needs ACCESS_FINE_LOCATION; a request id given again replaces the
// earlier geofence). getRegisteredGeofences() is the stand-in's own view of that state.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * The registrations live only in this process's memory, unlike Play services, whose location
     * service holds them.
     */
    private static final WeakHashMap<Context, LinkedHashMap<String, Registration>> sRegistrations = new WeakHashMap<>();

    private final Context mContext;

    GeofencingClient(Context context) {
        mContext = context;
    }

    /**
     * Only stores the geofences and never sends the PendingIntent, whereas Play services fires it
     * on transitions; there is no cap, unlike the service's limit of 100 geofences per app.
     */
    public Task<Void> addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Geofencing needs ACCESS_FINE_LOCATION"));
        }
        synchronized (sRegistrations) {
            Map<String, Registration> registered = registrations();
            for (Geofence geofence : geofencingRequest.getGeofences()) {
                registered.put(geofence.getRequestId(), new Registration(geofence, pendingIntent));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (sRegistrations) {
            Iterator<Registration> it = registrations().values().iterator();
            while (it.hasNext()) {
                if (it.next().pendingIntent.equals(pendingIntent)) it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (sRegistrations) {
            registrations().keySet().removeAll(geofenceRequestIds);
        }
        return Tasks.forResult(null);
    }

    public List<Geofence> getRegisteredGeofences() {
        synchronized (sRegistrations) {
            ArrayList<Geofence> list = new ArrayList<>();
            for (Registration registration : registrations().values()) list.add(registration.geofence);
            return list;
        }
    }

    private LinkedHashMap<String, Registration> registrations() {
        Context app = mContext.getApplicationContext();
        LinkedHashMap<String, Registration> registered = sRegistrations.get(app);
        if (registered == null) {
            registered = new LinkedHashMap<>();
            sRegistrations.put(app, registered);
        }
        return registered;
    }
}
