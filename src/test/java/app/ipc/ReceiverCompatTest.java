/*
 * Registers a receiver through ReceiverCompat.registerReceiverCompat, sends it a broadcast, and
 * checks both that the broadcast arrived and that the registration carries the RECEIVER_EXPORTED
 * flag.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ReceiverCompatTest {

    @Test
    public void registersAnExportedReceiverThatGetsBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };

        // The filter's action and the sent intent's action must match exactly, or the receiver
        // never runs.
        ReceiverCompat.registerReceiverCompat(app, receiver, new IntentFilter("app.ipc.PING"));
        app.sendBroadcast(new Intent("app.ipc.PING"));
        // Broadcasts are delivered on the main looper, so it is idled before the list is read;
        // without this, received would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("app.ipc.PING"), received);
        // The registration is found by comparing the receiver object itself, which picks this
        // receiver out of any others on the application.
        ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).findFirst().get();
        assertEquals(Context.RECEIVER_EXPORTED, registered.flags);
    }
}
