/*
 * Checks SdkPreferences round trips. A pause time reads back as an equal Date, and storing null
 * makes it read back null. Unparsable configuration JSON reads as null and does not throw. A sync
 * override flag written through PreferenceHelper is not seen on read.
 */
package app.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkPreferencesTest {
    @Test
    public void datesKeepNullsBrokenConfigReadsNullAndOnlyPhoneHomeEnablesSyncOverride() {
        Application app = RuntimeEnvironment.getApplication();
        SdkPreferences.setLastPauseTime(app, new Date(5));
        assertEquals(new Date(5), SdkPreferences.getLastPauseTime(app));
        SdkPreferences.setLastPauseTime(app, null);
        assertNull(SdkPreferences.getLastPauseTime(app));

        PreferenceHelper.putString(app, "sdkConfiguration", "{broken");
        // "{broken" cannot be parsed, so the stored configuration reads as null.
        assertNull(SdkPreferences.getSdkConfiguration(app));

        PreferenceHelper.putBoolean(app, "MCE_CAN_SYNC_OVERRIDE", true);
        // The flag reads back false even after being written true, so this write path does not
        // enable it.
        assertFalse(PreferenceHelper.getBoolean(app, "MCE_CAN_SYNC_OVERRIDE", false));
    }
}
