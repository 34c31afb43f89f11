/*
 * Handles the broadcasts fired when the user taps an action of an SDK notification. onReceive
 * reads the action type, name, attribution and mailing id from the Intent, builds a string map
 * from the source extras and the "MCE.payload" bundle, and looks up the ActionHandler registered
 * for the type. Text input handlers go through dispatchActionWithInput when inline input is
 * supported, and through dispatchAction otherwise; other handlers dispatch directly. Unless the
 * handler is a NonTrackingAction, a "simpleNotification" event carrying the name and the map is
 * sent. The notification is then cancelled when the "mce.notif.cancel" extra is true.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.log.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import app.notification.NonTrackingAction;
import attribute.Attribute;
import attribute.StringAttribute;
import app.event.LocationEvent;
import app.notification.ActionDispatcher;
import app.notification.ActionHandler;
import app.notification.ActionHandlers;
import app.notification.TextInputAction;
import app.events.EventSender;

public class NotifActionReceiver extends BroadcastReceiver {

    /**
     * Used for text input actions when inline input is not supported. The notification is
     * cancelled and system dialogs are closed so the shade collapses. The handler's own dispatcher
     * then runs with no typed text; if it has no dispatcher, nothing is dispatched.
     */
    private void dispatchAction(Context context, Intent intent, ActionHandler actionHandler, String type, String name, String attribution, String mailingId, Map<String, String> item) {
        TextInputAction textInputAction = (TextInputAction) actionHandler;
        // Bundle.getInt returns 0 when the id extra is absent, so notification 0 is cancelled in
        // that case.
        int notificationId = intent.getExtras().getInt("mce.notif.id");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        ActionDispatcher dispatcher = textInputAction.getDispatcher();
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (dispatcher != null) {
            dispatcher.dispatch(context, type, name, attribution, mailingId, item);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void dispatchActionWithInput(Context context, Intent intent, ActionHandler actionHandler, String type, String name, String attribution, String mailingId, Map<String, String> map) {
        TextInputAction textInputAction = (TextInputAction) actionHandler;
        int notificationId = intent.getExtras().getInt("mce.notif.id");
        // The RemoteInput results carry the text typed into the notification, stored under the
        // "mce.input.value" key.
        Bundle remoteInput =
                RemoteInput.getResultsFromIntent(intent);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String inputValue = remoteInput.getCharSequence("mce.input.value").toString();

        // The notification is cancelled and the dialogs are closed before the handler runs with
        // the typed text.
        notificationManager.cancel(notificationId);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        textInputAction.dispatchWithInput(context, inputValue, type, name, attribution, mailingId, map, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        try {

            for (String k : intent.getExtras().keySet()) {
                Logger.debug("NotifActionReceiver", "action extra: " + k + " -> " + intent.getExtras().get(k));
            }
            String type = intent.getStringExtra("MCE.notif.type");
            String name = intent.getStringExtra("MCE.notif.name");
            String attribution = intent.getStringExtra("MCE.attribution");
            String mailingId = intent.getStringExtra("MCE.mailingId");
            Logger.verbose("NotifActionReceiver", "onReceive attribution: " + attribution + ", mailingId: " + mailingId);
            Bundle payload = intent.getBundleExtra("MCE.payload");
            Map<String, String> item = new HashMap<>();
            // The source keys are put before the payload entries, so a payload key with the same
            // name overwrites them.
            item.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE", intent.getExtras().getString("alert"));
            item.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_PAYLOAD", intent.getExtras().getString("mce"));
            item.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", intent.getExtras().getString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID"));
            // The notification id is stored as a decimal string; when the extra is absent it
            // becomes "0".
            item.put("mce.notif.id", String.valueOf(intent.getExtras().getInt("mce.notif.id")));
            boolean dismissAfter = intent.getExtras().getBoolean("mce.notif.cancel");
            // Each payload value is converted with toString, so the map holds only strings
            // whatever the original value types were.
            for (String key : payload.keySet()) {
                item.put(key, payload.get(key).toString());
            }
            // The handler is looked up by type; a type without one dispatches nothing but still
            // sends its event. Any failure here or later, such as a missing extra, is caught by
            // the Throwable handler below and only logged.
            ActionHandler actionHandler = ActionHandlers.getHandler(type);
            Logger.debug("NotifActionReceiver", "Handling notification action: type: " + type + ", name: " + name + " , attribution: " + attribution + ", payload: " + item + " with action: " + actionHandler);
            if (actionHandler instanceof TextInputAction) {
                // Both branches cast the handler to TextInputAction; only the way the input is
                // gathered differs.
                if (NotificationsUtility.supportsInlineInput()) {
                    dispatchActionWithInput(context, intent, actionHandler, type, name, attribution, mailingId, item);
                } else {
                    dispatchAction(context, intent, actionHandler, type, name, attribution, mailingId, item);
                }
            } else if (actionHandler != null) {
                actionHandler.dispatch(context, type, name, attribution, mailingId, item, true);
            }

            if (!(actionHandler instanceof NonTrackingAction)) {
                // The attributes are the name, when present, followed by every map entry in the
                // HashMap's iteration order. The event also carries the type and the current time.
                LinkedList<Attribute> attrs = new LinkedList<Attribute>();
                if (name != null)
                    attrs.add(new StringAttribute("name", name));

                for (String key : item.keySet()) {
                    attrs.add(new StringAttribute(key, item.get(key)));
                }
                EventSender.send(context, new LocationEvent("simpleNotification", type, new Date(), attrs, attribution, mailingId), false);
            }
            // For text input actions the notification was already cancelled in the dispatch
            // helper, so this step matters mainly for the other handlers. It runs after dispatch
            // and after the event is sent.
            if (dismissAfter) {
                int notificationId = intent.getExtras().getInt("mce.notif.id");
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } catch (Throwable e) {
            Logger.error("NotifActionReceiver", "Failed notification action", e);
        }
    }
}
