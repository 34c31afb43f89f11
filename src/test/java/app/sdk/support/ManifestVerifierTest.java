/*
 * Runs ManifestVerifier.verify for the gcm service against the Robolectric test application and
 * checks its log output through ShadowLog. The log must contain a Play services availability
 * message and a missing C2D_MESSAGE permission. The INTERNET permission and the content provider
 * must not be reported missing, and the session service must stay enabled.
 */
package app.sdk.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.mce.SdkConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ManifestVerifierTest {
    /**
     * True if any captured log message contains the text; a partial match is enough.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void verifyLogsWhatTheManifestLacks() {
        Application app = RuntimeEnvironment.getApplication();
        ManifestVerifier.verify(app, SdkConfiguration.MessagingService.gcm);

        // the component loader found and ran GooglePlayServicesTest (no Play Store under Robolectric)
        assertTrue(logged("Google Play services are not available: Google Play services ("));
        assertTrue(logged("Missing permission in manifest: com.elviro.hagemeyer.permission.C2D_MESSAGE"));
        assertFalse(logged("Missing permission in manifest: android.permission.INTERNET"));
        assertFalse(logged("Missing content provider"));
        assertTrue(SdkPreferences.isSessionServiceEnabled(app));
    }
}
