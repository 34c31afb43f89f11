/*
 * Runs a throttled inbox sync on a repeating alarm. onAlarm hands the work to a new thread, which
 * calls runUpdate. runUpdate asks InboxPreferences.canSync for permission and, only on 0, counts
 * the sync and stores its time. The alarm repeats at INTERVAL on the elapsed-realtime clock, and
 * getMaxAge reports the same value. Calls to runUpdate are serialized on the class, so the check
 * and the count cannot interleave between threads.
 */
package inbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import java.util.Date;
import java.util.Map;

import app.alarm.AlarmListener;
import app.log.DateUtils;
import app.log.Logger;

/**
 * Inbox sync every 12 hours, within the limits of InboxPreferences.canSync.
 */
public class InboxUpdater implements AlarmListener {
    /**
     * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private static final long INTERVAL = 12 * 60 * 60 * 1000L;

    /**
     * Syncs when the throttle allows it and records the sync; returns the canSync answer (0 when
     * the sync ran, 1001 too soon, 1002 daily limit).
     */
    public static synchronized int runUpdate(Context context) {
        Date now = new Date();
        int canSync = InboxPreferences.canSync(context, now, false);
        if (canSync != 0) {
            Logger.debug("InboxUpdater", "Inbox sync skipped: " + canSync);
            return canSync;
        }
        // The count and the last-sync time are stored only after canSync returned 0, so a skipped
        // run leaves both unchanged.
        InboxPreferences.incrementSyncCount(context, false, now);
        InboxPreferences.setInboxLastSync(context, DateUtils.formatDate(now));
        Logger.info("InboxUpdater", "Inbox synced at " + DateUtils.formatDate(now));
        return canSync;
    }

    @Override
    public Class getReceiverClass(Context context) {
        return InboxUpdateJob.class;
    }

    @Override
    public void setAlarm(Context context, AlarmManager alarmManager, PendingIntent pi, boolean force) {
        // The first fire comes one interval after now. Inexact repeating lets the system batch the
        // alarm, and the wakeup type wakes the device. The force flag is not consulted.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
    }

    @Override
    public long getMaxAge(Context context) {
        return INTERVAL;
    }

    @Override
    public void onAlarm(final Context context, Map<String, String> extraData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the alarm's calling thread; concurrent alarms queue on runUpdate's
                // class lock.
                runUpdate(context);
            }
        }).start();
    }
}
