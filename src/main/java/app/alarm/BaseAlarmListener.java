/*
 * Base for intent services that run alarm work while a wake lock is held from before the service
 * starts until the work ends, whether it finished or threw.
 */
package app.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.log.Logger;

/**
 * Wakeful service: scheduleNow takes the shared wake lock and starts the service, which hands the
 * intent extras to onIntent on its worker thread and then releases the lock.
 */
public abstract class BaseAlarmListener extends IntentService {
    /**
     * Passed to IntentService as the worker name, and also used as the log tag and as the tag
     * given to releaseWakeLock.
     */
    private final String name;

    public BaseAlarmListener(String name) {
        super(name);
        this.name = name;
    }

    public static void scheduleNow(Context context, Class<?> serviceClass, Map<String, String> extras) {
        // The lock is taken before startService, so the device stays awake until onHandleIntent
        // runs and releases it.
        MceWakeLockManager.acquireWakeLock(context, false, serviceClass.getName());
        Intent intent = new Intent(context, serviceClass);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                // Extras travel as strings, and onHandleIntent reads them back with getString.
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Map<String, String> extras = new HashMap<String, String>();
            // The intent may be null; the extras map then stays empty and onIntent still runs.
            Bundle bundle = intent != null ? intent.getExtras() : null;
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // Bundle.getString gives null for a value that is not a string.
                    extras.put(key, bundle.getString(key));
                }
            }
            onIntent(intent, extras);
        } catch (Throwable t) {
            Logger.error(name, "Failed to handle intent", t);
        } finally {
            MceWakeLockManager.releaseWakeLock(getApplicationContext(), name);
        }
    }

    /**
     * Runs on the service's worker thread and is never handed a null map.
     */
    protected abstract void onIntent(Intent intent, Map<String, String> extras);
}
