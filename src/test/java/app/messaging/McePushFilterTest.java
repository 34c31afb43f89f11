/*
 * Checks that McePushFilter.isMceMessage separates SDK pushes from other pushes by the data keys
 * of a RemoteMessage built from a Bundle. A payload with an alert key counts as an SDK message,
 * and one with only a messageId does not.
 */
package app.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McePushFilterTest {

    /**
     * Builds a data payload with a single entry, so each assertion changes exactly one key.
     */
    private static RemoteMessage push(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        return new RemoteMessage(data);
    }

    @Test
    public void onlyAMessageWithAlertIsAnSdkMessage() {
        assertTrue(McePushFilter.isMceMessage(push("alert", "{\"subject\":\"Sale\"}")));
        assertFalse(McePushFilter.isMceMessage(push("messageId", "m1")));
    }
}
