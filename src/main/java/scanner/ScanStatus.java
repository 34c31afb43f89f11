/*
 * Keeps a single Reporter that ScanSchedule calls with each scan outcome. updateAvailability in
 * the base class receives the state and reason, and buildMessage shapes the event as type
 * "bluetooth" with the current date and the given attributes.
 */
package scanner;

import android.content.Context;

import java.util.Date;
import java.util.List;

import app.event.LocationEvent;
import app.log.AvailabilityTracker;
import attribute.Attribute;

/**
 * Availability of iBeacon scanning.
 */
public class ScanStatus {

    /**
     * Sends a "bluetooth" event when scanning becomes available or unavailable (with the reason).
     */
    public static class Reporter extends AvailabilityTracker {
        /**
         * The one instance that every static reportScanState call goes through, so the tracked
         * state carries across calls.
         */
        private static final Reporter instance = new Reporter();

        Reporter() {
            super("bluetoothScan", false);
        }

        public static void reportScanState(Context context, boolean scanning, String reason) {
            instance.updateAvailability(context, scanning, reason);
        }

        @Override
        protected LocationEvent buildMessage(boolean isAvailable, List<Attribute> attributes) {
            // Only the availability flag selects the event name; the reason reaches this point
            // only through the attributes.
            return new LocationEvent("bluetooth", isAvailable ? "scanAvailable" : "scanUnavailable", new Date(), attributes, null, null);
        }
    }
}
