/*
 * Tests SdkManager after a full start. It covers the restart and stop paths that PhoneHomeManager
 * takes on server answers, and session tracking driven by activity resume and pause. Each test
 * begins with a freshly started SDK whose session timeout is 1, and drains the SDK executor after
 * each step so that the stored preferences and provider rows can be checked.
 */
package app.mce;

import static app.mce.MceApplicationTest.drainSdkExecutor;
import static app.mce.MceApplicationTest.pluginConfig;
import static app.mce.MceApplicationTest.registrationTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.sdk.support.SdkPreferences;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        MceApplication.resetInitialized();
        app.getContentResolver().delete(MceApplicationTest.REGISTRATIONS, null, null);
        SdkConfiguration config = pluginConfig();
        // A timeout of 1 lets a pause moved 2 minutes back count as a session end.
        config.setSessionTimeout(1);
        // A null callback starts the SDK with no onConfigure or metadata hooks.
        MceApplication.initSdk(app, config, null);
        drainSdkExecutor();
    }

    /** As PhoneHomeManager calls SdkManager on a server answer (channel unknown / user deleted). */
    private void phoneHomeCalls(String method) throws Exception {
        // The PhoneHomeManager methods are private, so they are called by reflection with only a
        // Context, as the server-answer path calls them.
        Method m = PhoneHomeManager.class.getDeclaredMethod(method, Context.class);
        m.setAccessible(true);
        m.invoke(null, app);
        drainSdkExecutor();
    }

    @Test
    public void restartWipesDataAndRegistersAgainAndShutdownStops() throws Exception {
        // A non-zero interval is set first so that the reset to 0 below shows that stored data was
        // wiped.
        SdkPreferences.setPhoneHomeInterval(app, 5);
        phoneHomeCalls("restartSdk");
        assertEquals(0, SdkPreferences.getPhoneHomeInterval(app));
        assertEquals(RegistrationState.UNREGISTERED, SdkManager.getRegistrationHandler().getRegistrationState(app));
        // The split leaves text on both sides of "\"SDK_REGISTRATION\"", so a registration task is
        // queued again after the wipe.
        assertEquals(2, registrationTasks(app).split("\"SDK_REGISTRATION\"").length);

        // Stopping sets the state to STOPPED and removes every queued registration task.
        phoneHomeCalls("stopSdk");
        assertEquals(RegistrationState.STOPPED, SdkManager.getRegistrationHandler().getRegistrationState(app));
        assertEquals("", registrationTasks(app));
    }

    @Test
    public void resumeAndPauseDriveTheSession() throws Exception {
        // setup() takes the activity through create, start and resume, and the resume opens a
        // session.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        drainSdkExecutor();
        Date start = SdkPreferences.getSessionStartTime(app);
        assertNotNull(start);

        // A pause clears the current activity and switches the session service on to end the
        // session later if needed.
        activity.pause();
        drainSdkExecutor();
        assertNull(MceApplication.getCurrentActivityClass());
        assertTrue(SdkPreferences.isSessionServiceActivated(app));
        // A resume within the timeout continues the same session, so the start time stays the same
        // and the session service is switched off.
        activity.resume();
        drainSdkExecutor();
        assertEquals(start, SdkPreferences.getSessionStartTime(app));
        assertFalse(SdkPreferences.isSessionServiceActivated(app));

        activity.pause();
        drainSdkExecutor();
        // both read the wall clock (new Date(), System.currentTimeMillis()): the pause is moved 2 minutes back
        SdkPreferences.setLastPauseTime(app, new Date(SdkPreferences.getLastPauseTime(app).getTime() - 120000));
        // The pause now lies past the timeout, so this resume ends the old session, records one
        // sessionEnded event and starts a new session.
        activity.resume();
        drainSdkExecutor();
        assertNotEquals(start, SdkPreferences.getSessionStartTime(app));
        // Queries the SDK provider's events table for rows named sessionEnded.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/events"), new String[]{"name"}, "name = ?", new String[]{"sessionEnded"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void resumeAfterAKillEndsTheSessionFromItsOwnStart() throws Exception {
        // No pause is stored, just a start 30 minutes back and a resume 5 minutes back, as after
        // the process was killed.
        long now = System.currentTimeMillis();
        SdkPreferences.setSessionStartTime(app, new Date(now - 30 * 60000));
        SdkPreferences.setLastResumeTime(app, new Date(now - 5 * 60000));
        Robolectric.buildActivity(Activity.class).setup();
        drainSdkExecutor();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/events"), new String[]{"attributes"}, "name = ?", new String[]{"sessionEnded"}, null)) {
            assertTrue(c.moveToFirst());
            // The expected 26 equals the 30 minutes since the stored start less the 5 since the
            // last resume, plus the session timeout of 1 set in start().
            assertEquals("[{\"type\":\"number\",\"key\":\"sessionLength\",\"value\":26}]", c.getString(0));
        }
    }
}
