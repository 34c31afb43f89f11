/*
 * Robolectric tests of alarm scheduling. The first checks that an alarm starts its listener's
 * service under a wake lock and hands the work to a job. The second checks that persisted alarms
 * come back after boot on an older API level and that cancelAll removes them. The third checks the
 * hourly wake-lock limit.
 */
package app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import app.events.EventsJob;
import app.mce.*;
import app.sdk.support.*;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.job.Jobs;
import co.ralbevio.mobile.push.sdk.registration.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private Context c;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        c = Jobs.fresh();
        alarms = shadowOf(c.getSystemService(AlarmManager.class));
        // Clears the static wake lock so that a lock left by an earlier test cannot change the
        // held checks.
        ReflectionHelpers.setStaticField(MceWakeLockManager.class, "wakeLock", null);
    }

    private Intent fire() {
        // Fires the next scheduled alarm, then drains the main looper so the receiver's work runs,
        // and returns the service it started, if any.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Application) c).getNextStartedService();
    }

    @Test
    public void alarmRunsItsListenerInAWakefulServiceThatMovesToTheJob() {
        Jobs.registered(c);
        new AlarmScheduler(c).scheduleAlarm(new EventsAlarmListener(), false, Collections.singletonMap("k", "v"), false);

        Endpoint.getInstance().setBaseUrl(null);
        // Before a base URL is set, firing the alarm starts no service.
        assertNull(fire()); // no server configured
        Endpoint.getInstance().setBaseUrl("http://localhost");
        Intent started = fire();
        // The extras given to scheduleAlarm reach the started service intent.
        assertEquals("v", started.getStringExtra("k"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        BaseAlarmListener service = Robolectric.buildService(EventsAlarmListener.class, started).create().get();
        service.onHandleIntent(started);
        // Handling the intent releases the wake lock, queues an EventsJob and leaves no alarm
        // behind.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(Jobs.pending(c, EventsJob.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void persistedAlarmsKeepTheirMaxAgeComeBackAfterBootBelowApi21AndAreAllCancelled() throws Exception {
        String events = EventsAlarmListener.class.getName(), phoneHome = PhoneHomeIntentService.class.getName();
        SdkPreferences.setPhoneHomeInterval(c, 24);
        // Marks the phone-home alarm as last run 120,000 ms ago.
        c.getSharedPreferences("co.ralbevio.mobile.push.WakefulIntentService", 0).edit()
                .putLong(phoneHome + "_lastAlarm", System.currentTimeMillis() - 120000).commit();
        new AlarmScheduler(c).scheduleAlarm(new PhoneHomeIntentService(), false, null, false);
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // 2 minutes are within its 24 hours

        SdkPreferences.setListenersList(c, new JSONObject().put(events, "").put(phoneHome, "").toString());
        new AlarmScheduler(c).ensureAlive(true);
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // jobs from API 21 on
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 19 only for the boot broadcast and restored in finally, so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            new BaseAlarmReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // One alarm per listener in the stored list: two.
        assertEquals(2, alarms.getScheduledAlarms().size());

        AlarmHelper.cancelAll(c);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // cancelAll also resets the stored listener list to an empty JSON object.
        assertEquals("{}", SdkPreferences.getListenersList(c));
    }

    @Test
    public void wakeLocksAreLimitedPerHourAndCountedAgainInANewHour() {
        PreferenceHelper.putLong(c, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", 1);
        StringBuilder held = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // On the fourth pass the hour window starts 3,600,001 ms ago, one ms over an hour,
            // which opens a new hour and resets the count.
            if (i == 3) PreferenceHelper.putLong(c, "MCE_SDK_WAKELOCK_TIMERANGE_START", System.currentTimeMillis() - 3600001);
            MceWakeLockManager.acquireWakeLock(c, i == 4, "test"); // the last one forced, over the limit
            held.append(ShadowPowerManager.getLatestWakeLock().isHeld() ? 'y' : 'n');
            MceWakeLockManager.releaseWakeLock(c, "test");
        }
        // Trace with a limit of 1: pass 1 holds; passes 2 and 3 are over the limit; pass 4 is the
        // first in the new hour; pass 5 is forced past the limit.
        assertEquals("ynnyy", held.toString());
    }
}
