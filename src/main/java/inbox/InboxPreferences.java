/*
 * Stores inbox sync state in preferences and decides whether a sync may run. canSync reads the
 * last sync time and a per-mode day stamp and count. incrementSyncCount is meant to be called
 * after a sync: it writes the last sync time and raises the count. Two SyncConfig records hold the
 * keys and limits for each mode: the regular inbox mode, and a new-message mode whose zero limit
 * and zero window switch both checks off. Both modes share one last-sync-time key, so a
 * new-message sync also restarts the regular mode's wait.
 */
package inbox;

import android.content.Context;

import app.log.Logger;

import app.sdk.support.PreferenceHelper;

import app.visit.DailyVisit;

import app.log.DateUtils;

import java.util.Date;

class InboxPreferences extends PreferenceHelper{

    /**
     * Regular inbox syncs are allowed at most 288 times a day and must be at least 300000 ms (5
     * minutes) apart; 288 times 5 minutes covers 24 hours.
     */
    private static final SyncConfig inboxSyncConfig = new SyncConfig(288, 300000L, "inboxSyncCount", "inboxSyncCountDay");

    /**
     * A zero limit and a zero window disable both checks in canSync and the counting in
     * incrementSyncCount, so canSync never refuses a new-message sync with 1001 or 1002.
     */
    private static final SyncConfig newMessageSyncConfig = new SyncConfig(0, 0L, "newMessageInboxSyncCount", "newMessageInboxSyncCountDay");


    /**
     * Returns 0 when a sync is allowed, 1001 when the last sync was too recent
     * and 1002 when the daily sync limit has been reached.
     */
    public static int canSync(Context context, Date now, boolean newMessageSync)
    {

        // A set override flag grants one sync and is cleared at once, and every other check is
        // skipped.
        if (getBoolean(context, "MCE_CAN_SYNC_OVERRIDE", false)) {
            putBoolean(context, "MCE_CAN_SYNC_OVERRIDE", false);
            return 0;
        }

        Logger.debug("InboxPreferences", "Can sync called with " + now + " (" + newMessageSync + ")");
        SyncConfig config = newMessageSync ? newMessageSyncConfig : inboxSyncConfig;
        long lastSyncTime = InboxPreferences.getLong(context, "inboxLastSyncDate", 0L);
        Logger.debug("InboxPreferences", "Last sync was at " + new Date(lastSyncTime));
        // Example: a last sync at 10:00:00 and now at 10:04:00 are 240000 ms apart, which is under
        // 300000, so the result is 1001.
        if (config.windowMillis > 0L && now.getTime() - lastSyncTime < config.windowMillis) {
            Logger.debug("InboxPreferences", "Sync happened too soon (" + newMessageSync + ")");
            return 1001;
        }
        Date thisDay = DailyVisit.truncateToDay(now);
        Date lastSyncDay = new Date(InboxPreferences.getLong(context, config.dayKey, 0L));

        // The first call on a new day stores that day and zeroes the count, then allows the sync
        // without checking the limit.
        if (thisDay.getTime() != lastSyncDay.getTime()) {
            Logger.debug("InboxPreferences", "New day for sync - restarting count (" + newMessageSync + ")");
            InboxPreferences.putLong(context, config.dayKey, thisDay.getTime());
            InboxPreferences.putInt(context, config.countKey, 0);
            return 0;
        }

        int syncCount = InboxPreferences.getInt(context, config.countKey, 0);
        Logger.debug("InboxPreferences", "Sync count for test is " + syncCount + " with limit " + config.limit + " (" + newMessageSync + ")");
        // Example: with 288 syncs already counted today, the next request is refused with 1002.
        if (config.limit > 0 && syncCount >= config.limit) {
            Logger.debug("InboxPreferences", "Sync count limit reached (" + newMessageSync + ")");
            return 1002;
        }

        Logger.debug("InboxPreferences", "Sync is available (" + newMessageSync + ")");
        return 0;

    }

    public static String getInboxStatusUpdatePayload(Context context)
    {
        return getString(context, "inboxStatusUpdatePayload", null);
    }

    public static String getInboxLastSync(Context context)
    {
        return getString(context, "inboxLastSync", null);
    }

    public static void setInboxStatusUpdatePayload(Context context, String payload)
    {
        InboxPreferences.putString(context, "inboxStatusUpdatePayload", payload);
        Logger.debug("InboxPreferences","Setting inbox status payload to " + payload);
    }

    public static void setInboxLastSync(Context context, String lastSync)
    {
        InboxPreferences.putString(context, "inboxLastSync", lastSync);
        Logger.debug("InboxPreferences","Setting last sync  to " + lastSync);
    }

    public static void setInboxLastSyncDate(Context context, Date lastSync)
    {
        Logger.debug("InboxPreferences","Setting last sync date to " + DateUtils.toSafeString(lastSync));
        InboxPreferences.putLong(context, "inboxLastSyncDate", lastSync.getTime());
    }

    public static void incrementSyncCount(Context context, boolean newMessageSync, Date lastSync) {
        // The time is written for both modes, even for a mode that keeps no count.
        setInboxLastSyncDate(context, lastSync);

        SyncConfig config = newMessageSync ? newMessageSyncConfig : inboxSyncConfig;

        // Only modes with a limit are counted. The day key is set only by canSync, so the count
        // belongs to the day that canSync last stored.
        if (config.limit > 0) {
            int syncCount = InboxPreferences.getInt(context, config.countKey, 0);
            syncCount++;
            Logger.debug("InboxPreferences", "Updated sync count to " + syncCount + " (" + newMessageSync + ")");
            InboxPreferences.putInt(context, config.countKey, syncCount);
        }
    }

    /**
     * Holds one mode's limits and the preference keys for its daily count and its day stamp; a
     * zero limit or zero window turns that check off.
     */
    private static class SyncConfig {
        public int limit;
        public long windowMillis;
        public String countKey;
        public String dayKey;

        public SyncConfig(int limit, long windowMillis, String countKey, String dayKey) {
            this.limit = limit;
            this.windowMillis = windowMillis;
            this.countKey = countKey;
            this.dayKey = dayKey;
        }
    }
}
