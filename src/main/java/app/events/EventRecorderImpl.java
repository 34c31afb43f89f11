package app.events;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.event.LocationEvent;
import app.log.DirectExecutor;
import app.mce.OperationListener;
import app.mce.OperationResult;

/**
 * In test mode the events are sent on the calling thread (as by the attributes manager in test
 * mode); otherwise on a background thread of its own.
 */
public class EventRecorderImpl implements EventRecorder {
    private final Executor executor;

    public EventRecorderImpl(boolean testMode) {
        // The single thread sends batches one at a time in call order; in test mode sendEvents
        // returns only after sending.
        executor = testMode ? new DirectExecutor() : Executors.newSingleThreadExecutor();
    }

    @Override
    public void sendEvents(final Context context, final List<LocationEvent> events, final OperationListener<List<LocationEvent>> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OperationResult result = EventSender.send(context, events);
                // A null listener is allowed; the events are still sent.
                if (listener == null) {
                    return;
                }
                if (result.isSuccess()) {
                    listener.onSuccess(events, result);
                } else {
                    listener.onFailure(events, result);
                }
            }
        });
    }
}
