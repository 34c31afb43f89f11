/*
 * Queues events as rows of the events table through the SDK content provider and posts them to the
 * server. send(context, event, flushNow) inserts a row and can start a flush. send(context) reads
 * every row under a shared lock and posts them through send(context, events). Once the post
 * succeeds it deletes the rows up to the highest id read and broadcasts the sent events. The post
 * needs a registered user id and channel id, and EventsUrls builds its URL.
 */
package app.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.attributes.AttributeJson;
import app.config.AppInfo;
import app.event.EventJson;
import app.event.LocationEvent;
import app.log.HttpClient;
import app.log.Logger;
import app.mce.OperationResult;
import app.mce.SdkEventType;
import app.mce.SdkManager;
import app.messaging2.MessagingManager;
import app.sdk.support.UrlBuilder;
import co.ralbevio.mobile.push.sdk.db.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to the SDK server. Queued events wait in the events table (attributes as JSON text)
 * until the events job or a flush sends them.
 */
public abstract class EventSender {
    private static final String TAG = "EventSender";
    /**
     * Serialises flushes so two threads never read and send the same rows at once; the insert path
     * takes no lock.
     */
    private static final Object lock = new Object();
    static final EventsUrls urls = new EventsUrls();

    /**
     * Queues the event; the events job sends it at its interval.
     */
    public abstract void send(Context context, LocationEvent event);

    /**
     * Stores the event in the events table; with flushNow the queue is sent at once on a new
     * thread.
     */
    public static void send(final Context context, LocationEvent event, boolean flushNow) {
        try {
            ContentValues values = new ContentValues();
            values.put("type", event.getType());
            values.put("name", event.getName());
            // Stored as epoch milliseconds and read back with new Date(cursor.getLong(3)).
            values.put("timestamp", event.getTimestamp().getTime());
            // Attributes are stored as JSON array text and parsed back with new JSONArray during
            // the flush.
            values.put("attributes", AttributeJson.toJsonArray(event.getAttributes()).toString());
            values.put("attribution", event.getAttribution());
            values.put("mailingId", event.getMailingId());
            context.getContentResolver().insert(new Provider.ProviderUris(context).eventsUri(), values);
            Logger.debug(TAG, "Event queued: " + event, "Evt");
        } catch (Exception e) {
            Logger.error(TAG, "Failed to queue event " + event, e, "Evt");
            return;
        }
        if (flushNow) {
            // The flush does network I/O, so it runs on its own thread instead of the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    send(context);
                }
            }).start();
        }
    }

    /**
     * Sends every queued event. The sent rows are deleted only after the server accepted them, so a
     * failure keeps them for the next run.
     */
    public static boolean send(Context context) {
        synchronized (lock) {
            Uri uri = new Provider.ProviderUris(context).eventsUri();
            List<LocationEvent> events = new LinkedList<LocationEvent>();
            // Highest idcol read so far; -1 means the table had no rows.
            long lastId = -1;
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"idcol", "type", "name", "timestamp", "attributes", "attribution", "mailingId"}, null, null, null);
            if (cursor == null) {
                return false;
            }
            try {
                while (cursor.moveToNext()) {
                    // Tracked for every row, including rows dropped below, so the later delete
                    // also removes unreadable rows.
                    lastId = Math.max(lastId, cursor.getLong(0));
                    try {
                        events.add(new LocationEvent(cursor.getString(1), cursor.getString(2), new Date(cursor.getLong(3)),
                                AttributeJson.fromJsonArray(new JSONArray(cursor.getString(4))), cursor.getString(5), cursor.getString(6)));
                    } catch (JSONException e) {
                        // The row is not sent, but it still counts towards lastId and is deleted
                        // after a successful send.
                        Logger.error(TAG, "Dropping event with unreadable attributes " + cursor.getString(4), e, "Evt");
                    }
                }
            } finally {
                cursor.close();
            }
            // An empty table counts as success.
            if (lastId < 0) {
                Logger.debug(TAG, "No events to send", "Evt");
                return true;
            }
            OperationResult result = send(context, events);
            // On failure nothing is deleted, so every row read is retried on the next run.
            if (!result.isSuccess()) {
                Logger.error(TAG, "Failed to send " + events.size() + " events: " + result.getErrorMessage(), "Evt");
                return false;
            }
            // Deletes by id up to the highest one read. Rows inserted during the post get higher
            // autoincrement ids and stay; for example, if rows 4 to 9 were read, lastId is 9 and a
            // new row 10 survives for the next flush.
            context.getContentResolver().delete(uri, "idcol <= ?", new String[]{String.valueOf(lastId)});
            try {
                Bundle bundle = new Bundle();
                // Listeners receive the sent events as a JSON array string under this extra.
                bundle.putString("co.ralbevio.mobile.push.sdk.EVENTS", EventJson.toJson(events).toString());
                MessagingManager.broadcastFeedback(context, SdkEventType.SEND_EVENTS, bundle, null);
            } catch (JSONException e) {
                // A failed broadcast does not undo the send, and the method still returns true.
                Logger.error(TAG, "Failed to broadcast sent events", e, "Evt");
            }
            return true;
        }
    }

    /**
     * Posts the events at once; success when the server accepted them.
     */
    public static OperationResult send(Context context, List<LocationEvent> events) {
        AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
        // Without both ids the URL cannot be built, so the call fails with no response and no
        // exception.
        if (appInfo.getUserId() == null || appInfo.getChannelId() == null) {
            Logger.info(TAG, "Device not registered - not sending events", "Evt");
            return new OperationResult(false, null, null);
        }
        try {
            JSONObject body = new JSONObject();
            body.put("events", EventJson.toJson(events));
            HttpClient.HttpResponse response = HttpClient.post(urls.eventsUrl(context, appInfo), body.toString());
            Logger.debug(TAG, "Sent " + events.size() + " events: " + response, "Evt", "Srv");
            // Any 2xx status counts as success, since 202 / 100 == 2; a 4xx or 5xx status, or a
            // null response, counts as failure.
            return new OperationResult(response != null && response.getCode() / 100 == 2, response, null);
        } catch (Exception e) {
            // Network and JSON errors become a failed result carrying the exception instead of
            // propagating.
            return new OperationResult(false, null, e);
        }
    }

    /**
     * Builds the events endpoint from the server URL, the app key and the registered user and
     * channel ids.
     */
    static class EventsUrls extends UrlBuilder {
        /**
         * server/3.0/apps/<appKey>/users/<userId>/channels/<channelId>/events
         */
        String eventsUrl(Context context, AppInfo appInfo) {
            return buildUrl(getServerUrl(), "3.0", "apps", SdkManager.getRegistrationHandler().getAppKey(context),
                    "users", appInfo.getUserId(), "channels", appInfo.getChannelId(), "events");
        }
    }
}
