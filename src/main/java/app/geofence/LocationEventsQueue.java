package app.geofence;

import android.content.Context;

import app.taskqueue.ProviderTaskStore;
import co.ralbevio.mobile.push.sdk.db.Provider;

/**
 * Class which stores location event tasks in the LocationEventsQueue table.
 */
public class LocationEventsQueue extends ProviderTaskStore {

    /**
     * Creates the store for queued location events.
     * 
     * @param context context to get services from
     */
    public LocationEventsQueue(Context context) {
        // Binds this store to the location events content URI and the LocationEventsQueue table
        // created by LocationEventsTableCreator.
        super(context, new Provider.ProviderUris(context).locationEventsUri(), "LocationEventsQueue");
    }
}
