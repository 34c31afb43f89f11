/*
 * Manages one process-wide partial wake lock that is created lazily from PowerManager. Unforced
 * acquisitions are limited by an hourly quota kept in preferences. acquireWakeLock and
 * releaseWakeLock both synchronize on LOCK and work on the same static WakeLock. Because acquire
 * only runs when the lock is not held, its reference count stays at one or below, and a single
 * release frees it.
 */
package app.alarm;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.Date;

import app.log.DateUtils;
import app.log.Logger;
import app.sdk.support.PreferenceHelper;

public class MceWakeLockManager {
    /**
     * volatile so that the unlocked read in getOrCreateWakeLock sees a lock created by another
     * thread.
     */
    private static volatile WakeLock wakeLock;
    private static final Object LOCK = new Object();

    /**
     * A request made while the lock is held acquires nothing and does not count against the quota.
     */
    static void acquireWakeLock(Context context, boolean isForce, String reason) {
        synchronized (LOCK) {
            wakeLock = getOrCreateWakeLock(context);
            Logger.debug("MceSdkWakeLock", "Lock state on acquire request " + describeWakeLock(wakeLock));
            // With the lock already held, nothing is acquired and the request is only logged. A
            // forced request is not limited per hour.
            if (wakeLock == null || wakeLock.isHeld()) {
                Logger.debug("MceSdkWakeLock", "lock acquire request was made while lock is already held " + reason, new Exception("trace"));
            } else if (isForce || checkWakeLockRate(context, reason)) {
                // Returns the same instance assigned above, because the field is already set.
                wakeLock = getOrCreateWakeLock(context);
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        }
    }

    /*
     * Counts the wake locks acquired within an hour long time range and reports whether
     * the per range maximum still allows another one.
     */
    private static boolean checkWakeLockRate(Context context, String reason) {
        long now = System.currentTimeMillis();
        long started = PreferenceHelper.getLong(context, "MCE_SDK_WAKELOCK_TIMERANGE_START", -1);

        Logger.debug("MceSdkWakeLock", "Checking wakelock for "+reason, new Exception("trace"));
        Logger.debug("MceSdkWakeLock", "Check wakelock rate: now - " + DateUtils.toSafeString(new Date(now)) + " , timerange start - " + DateUtils.toSafeString(new Date(started)));

        // Beginning new timerange
        if (started == -1 || now - started > 3600000L) {
            Logger.debug("MceSdkWakeLock", "Creating a new timerange");
            PreferenceHelper.putLong(context, "MCE_SDK_WAKELOCK_TIMERANGE_START", now);
            PreferenceHelper.putLong(context, "MCE_SDK_WAKELOCK_COUNT", 0);
        }

        long wakeLockCount = PreferenceHelper.getLong(context, "MCE_SDK_WAKELOCK_COUNT", 0);
        // The maximum is read from preferences on every check, defaulting to 60, so writing this
        // key changes the limit.
        long maxWakeLockCount = PreferenceHelper.getLong(context, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", 60L);

        Logger.debug("MceSdkWakeLock", "Comparing counts: current - " + wakeLockCount + " , max - " + maxWakeLockCount);
        if (wakeLockCount >= maxWakeLockCount) {
            Logger.debug("MceSdkWakeLock", "Limit was reached.");
            return false;
        }

        wakeLockCount++;
        PreferenceHelper.putLong(context, "MCE_SDK_WAKELOCK_COUNT", wakeLockCount);
        Logger.debug("MceSdkWakeLock", "Updating wakelock count to " + wakeLockCount);
        return true;
    }

    /**
     * Double-checked creation. LOCK is reentrant, so calling this while acquire or release already
     * holds it does not block.
     */
    private static WakeLock getOrCreateWakeLock(Context ctx) {
        if (currentWakeLock() != null) {
            return currentWakeLock();
        } else {
            synchronized (LOCK) {
                if (currentWakeLock() != null) {
                    return currentWakeLock();
                }
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "co.ralbevio.mobile.push.WakefulIntentService");
                // With reference counting, each acquire needs its own release. acquireWakeLock
                // keeps the count at one or below.
                wakeLock.setReferenceCounted(true);
                return wakeLock;
            }
        }
    }

    static String describeWakeLock(WakeLock lock) {
        if (lock == null) {
            return "[NULL LOCK]";
        } else {
            return "[held: " + lock.isHeld() + ", " + lock.toString() + "]";
        }
    }

    /**
     * The isHeld check matters because releasing a reference-counted lock that is not held throws
     * a RuntimeException.
     */
    static void releaseWakeLock(Context ctx, String reason) {
        synchronized (LOCK) {
            wakeLock = getOrCreateWakeLock(ctx);
            Logger.debug("MceSdkWakeLock", "Lock state on released request " + describeWakeLock(wakeLock));
            if (wakeLock != null && wakeLock.isHeld()) {
                Logger.debug("MceSdkWakeLock", "Lock was released by " + reason);
                wakeLock.release();
            } else {
                Logger.debug("MceSdkWakeLock", "Lock release requested while lock is not held by " + reason);
            }
        }
    }

    private static WakeLock currentWakeLock() {
        return wakeLock;
    }
}
