package app.events;

import android.content.Context;

import app.event.LocationEvent;

/**
 * The SDK's event sender: events are queued for the events job.
 */
public class EventSenderImpl extends EventSender {
    @Override
    public void send(Context context, LocationEvent event) {
        // No flush here; the events job sends the queued event later.
        send(context, event, false);
    }
}
