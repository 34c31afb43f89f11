/*
 * Starts location updates on request. A static entry point checks the enabled setting and the
 * requested flag before handing off to GeofenceBroadcastReceiver, and the service refuses binding
 * by returning null.
 */
package app.geofence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.log.Logger;

public class LocationRetrieveService extends Service {

    /**
     * Requests location updates unless they were already requested. Does nothing
     * when locations are disabled and {@code enabled} is {@code false}.
     */
    public static void startLocationUpdates(Context context, boolean enabled) {
        if (enabled || LocationPreferences.isLocationsEnabled(context)) {
            // Java interns string literals, so every call in the process shares one monitor and
            // the requested-flag check and the start run under that lock.
            synchronized("co.ralbevio.mobile.push.sdk.location.LocationRetrieveService") {
                Logger.verbose("@Location.@RetrieveService", "Location updates start request", "Loc", "Geo");

                if (!LocationPreferences.isLocationRequested(context)) {
                    GeofenceBroadcastReceiver.startLocationUpdates(context);
                }
            }
        } else {
            Logger.debug("@Location.@RetrieveService", "Locations are disabled", "Loc", "Geo");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
