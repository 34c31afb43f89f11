package app.sync;

import android.content.Context;

import app.taskqueue.ProviderTaskStore;
import app.taskqueue.TaskQueueManager;
import co.ralbevio.mobile.push.sdk.db.Provider;

/**
 * The registration task queue; all instances share one store over the provider's
 * RegistrationQueue table.
 */
public class DataSyncTask extends TaskQueueManager {
    /**
     * Created on the first construction, then shared by every DataSyncTask.
     */
    private static RegistrationQueue instance;

    public DataSyncTask(Context context) {
        super(context, getInstance(context));
    }

    /**
     * Synchronized so two threads constructing at once never create two stores over one table.
     */
    private static synchronized RegistrationQueue getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationQueue(context);
        }
        return instance;
    }

    static class RegistrationQueue extends ProviderTaskStore {
        RegistrationQueue(Context context) {
            // The table name must match the one created in QueueSchema.
            super(context, new Provider.ProviderUris(context).registrationsUri(), "RegistrationQueue");
        }
    }
}
