package app.session;

import android.content.Context;

import java.util.Collections;
import java.util.Date;

import app.event.LocationEvent;
import app.events.EventSender;
import app.log.Logger;
import app.mce.SdkEventType;
import app.messaging2.MessagingManager;
import app.sdk.support.SdkPreferences;
import attribute.Attribute;
import attribute.NumberAttribute;

/**
 * The user session, kept in the SDK preferences: its start time, and the last resume and pause
 * of the application.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";

    public static class SessionInfo {
        private final Date startTime;
        private final Date endTime;

        public SessionInfo(Date startTime, Date endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }

    /**
     * The stored session; it has ended at the last pause once the time since that pause passed
     * the session duration.
     */
    public static SessionInfo current(Context context) {
        Date startTime = SdkPreferences.getSessionStartTime(context);
        Date lastPause = SdkPreferences.getLastPauseTime(context);
        Date endTime = null;
        // The session duration is in milliseconds. Example: with a duration of 1800000, a pause at
        // t ends the session at t once now passes t + 1800000. The end is the pause, so idle time
        // after it is not counted.
        if (startTime != null && lastPause != null && System.currentTimeMillis() - lastPause.getTime() > SdkPreferences.getSessionDuration(context)) {
            endTime = lastPause;
        }
        return new SessionInfo(startTime, endTime);
    }

    public static void startSession(Context context, Date startTime) {
        Logger.debug(TAG, "Session started at " + startTime, "SdLfck");
        SdkPreferences.setSessionStartTime(context, startTime);
        SdkPreferences.setLastResumeTime(context, startTime);
        // The pause is cleared so a new session does not inherit the previous pause.
        SdkPreferences.setLastPauseTime(context, null);
        EventSender.send(context, new LocationEvent("session", "sessionStarted", startTime, null, null, null), false);
        MessagingManager.broadcastFeedback(context, SdkEventType.SESSION_START, null, null);
    }

    /**
     * Sends the session end (length in minutes), then starts a new session at newStartTime when
     * it is not null.
     */
    public static void endSession(Context context, SessionInfo session, Date newStartTime) {
        // With no end computed, as when ending an open session, the session ends now.
        Date endTime = session.getEndTime() != null ? session.getEndTime() : new Date();
        // getStartTime must not be null here. Integer division truncates, so 119 seconds gives 1
        // minute.
        long minutes = (endTime.getTime() - session.getStartTime().getTime()) / 60000;
        Logger.debug(TAG, "Session ended at " + endTime + " after " + minutes + " minutes", "SdLfck");
        EventSender.send(context, new LocationEvent("session", "sessionEnded", endTime,
                Collections.<Attribute>singletonList(new NumberAttribute("sessionLength", minutes)), null, null), false);
        MessagingManager.broadcastFeedback(context, SdkEventType.SESSION_END, null, null);
        // Clears the stored session before a new one starts, so startSession's values are not
        // wiped.
        SdkPreferences.setSessionStartTime(context, null);
        SdkPreferences.setLastResumeTime(context, null);
        SdkPreferences.setLastPauseTime(context, null);
        if (newStartTime != null) {
            startSession(context, newStartTime);
        }
    }
}
