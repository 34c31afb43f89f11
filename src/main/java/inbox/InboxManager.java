package inbox;

import android.content.Context;

/**
 * Inbox entry points of the SDK.
 */
public class InboxManager {
    /**
     * Runs an inbox update in the background; the callback is not used (callers pass null).
     */
    public static void refreshInbox(final Context context, Object callback) {
        // Runs on a new thread so the caller never waits; runUpdate is synchronized, so concurrent
        // refreshes run one at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InboxUpdater.runUpdate(context);
            }
        }).start();
    }
}
