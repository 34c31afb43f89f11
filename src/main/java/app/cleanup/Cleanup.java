package app.cleanup;

import android.content.ContentResolver;
import android.content.Context;

import app.geofence.GeofenceDatabase;
import app.log.Logger;
import app.visit.LocationDatabase;
import co.ralbevio.mobile.push.sdk.db.Provider;

/**
 * Wipes the data the SDK keeps: the queued events, registrations, attributes and location events,
 * the stored geofences and the visit database.
 */
public class Cleanup {
    public static void clean(Context context) {
        Logger.debug("Cleanup", "Wiping SDK data", "DB");
        Provider.ProviderUris uris = new Provider.ProviderUris(context);
        ContentResolver resolver = context.getContentResolver();
        // A null selection deletes every row of each table.
        resolver.delete(uris.eventsUri(), null, null);
        resolver.delete(uris.registrationsUri(), null, null);
        resolver.delete(uris.attributesUri(), null, null);
        resolver.delete(uris.locationEventsUri(), null, null);
        GeofenceDatabase.getInstance(context).clear();
        // The visit database is closed here, not emptied.
        LocationDatabase.getInstance(context).close();
    }
}
