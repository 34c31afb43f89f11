package app.events;

import android.content.Context;

import java.util.List;

import app.event.LocationEvent;
import app.mce.OperationListener;

/**
 * Sends events to the server at once, without the events queue.
 */
public interface EventRecorder {
    /**
     * A listener, if given, gets the same list back with the send result.
     */
    void sendEvents(Context context, List<LocationEvent> events, OperationListener<List<LocationEvent>> listener);
}
