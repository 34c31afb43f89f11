/*
 * Turns a push payload into a posted Android notification. A payload bundle's "alert" and "mce"
 * strings are parsed into a NotificationSpec with attribution data, falling back to SDK defaults
 * for sound, vibration and lights. showNotification then either hands the spec to a custom builder
 * registered for its type or runs the registered action handlers, which may veto display. It then
 * builds the notification through the platform builder (API 16+) or the compat builder and posts
 * it with alert settings and an optional group summary. Each action button becomes a broadcast
 * PendingIntent to NotifActionReceiver that carries a copy of the payload extras. The nested
 * config classes describe custom expanded layouts parsed from JSON.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Notification.Action;
import android.app.Notification.BigPictureStyle;
import android.app.Notification.BigTextStyle;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.notification.ActionImpl;
import app.event.StateEvent;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.sdk.support.SdkPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import app.notification.ActionHandler;
import app.notification.ActionHandlers;
import app.notification.AttributionInfo;
import app.notification.CustomNotificationBuilder;
import app.notification.ExpandableContent;
import app.notification.NotificationSpec;
import app.notification.NotificationAction;
import app.notification.NotificationConfig;
import app.notification.NotificationType;
import app.notification.NotificationTypeRegistry;
import app.notification.TextInputAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsUtility{
    
    

    /**
     * Checks if the API for inline input is supported.
     * @return true if supported.
     */
    static boolean supportsInlineInput() {
        // Strictly greater than M, so API 23 itself returns false and only API 24 and up count.
        // postNotification uses the same check to decide whether a group summary may be posted.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;

    }
    
 
    /**
     * Passes flags 0 and a null action class; both values are copied into every action intent
     * built for this notification.
     */
    public static void showNotificationFromBundle(Context context, Bundle extras) throws JSONException {
        showNotification(context, extras, 0, null);
    }

    /**
     * flags and actionClass are only forwarded into action PendingIntent extras. A JSONException
     * from parsing propagates before anything is shown or any handler runs.
     */
    public static void showNotification(Context context, Bundle extras, int flags, Class<?> actionClass) throws JSONException {

        // Reads the "alert" and "mce" strings from extras; malformed JSON in either one throws
        // here.
        NotificationSpec notificationJSON = parseBundle(context, extras);

        if (notificationJSON == null)
            return; // no notification details to display

        CustomNotificationBuilder notificationBuilder = null;
        // With no type there is no registry lookup, so the default build path and the action
        // handlers below are used.
        if (notificationJSON.getType() != null) {
            notificationBuilder = NotificationTypeRegistry.getBuilder(notificationJSON.getType());
        }
        Logger.debug("NotificationsUtility", "Found notification type for " + notificationJSON.getType() + ": " + notificationBuilder);

        // Action handlers run only when no custom builder is registered for the type. A handler
        // returning false suppresses the notification entirely; an action type with no registered
        // handler does not.
        if (notificationBuilder == null) {
            if (notificationJSON.getAction() != null) {
                Logger.debug("NotificationsUtility", "Found action in notification: " + notificationJSON.getAction().getType());
                ActionHandler handler = ActionHandlers.getHandler(notificationJSON.getAction().getType());
                Logger.debug("NotificationsUtility","Found action impl : "+ handler);
                // Only an explicit false from an existing handler stops display. A null handler or
                // a true result falls through to the expandable checks.
                if (handler != null && !handler.handleAction(context, notificationJSON, extras)) {
                    return;
                }
            }
            if (notificationJSON.getExpandable() != null && notificationJSON.getExpandable().getActions() != null) {
                // The notification is shown only if every expandable action handler allows it;
                // handlers after the first refusal are not called.
                Logger.debug("NotificationsUtility", "Found expandable actions in notification");
                NotificationAction[] expandableActions = notificationJSON.getExpandable().getActions();
                boolean allHandlersAllow = true;
                for (int i = 0; i < expandableActions.length; ++i) {
                    ActionHandler handler = ActionHandlers.getHandler(expandableActions[i].getType());
                    Logger.debug("NotificationsUtility", "Found expandable action impl for " + expandableActions[i].getType() + ": " + handler);
                    // A null handler counts as allowing. After a refusal the loop keeps iterating
                    // and logging lookups, but handleAction is no longer invoked.
                    allHandlersAllow = allHandlersAllow && (handler == null || handler.handleAction(context, notificationJSON, extras));
                }
                if (!allHandlersAllow) {
                    return;
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // At least one of these must hold: a non-blank subject, a non-blank message, or an
        // expandable. For example, subject "  ", message "" and no expandable leads to the
        // "Nothing to show" branch, even though handlers may already have run above.
        if ((notificationJSON.getSubject() != null && notificationJSON.getSubject().trim().length() > 0) ||
                (notificationJSON.getMessage() != null && notificationJSON.getMessage().trim().length() > 0) ||
                notificationJSON.getExpandable() != null) {
            Logger.debug("NotificationsUtility", "Showing notification...");
            // One random UUID identifies this notification for posting and for every action intent
            // built from it.
            UUID notifID = UUID.randomUUID();

            // This is the UUID's own hashCode. The id used by notify and the "mce.notif.id" extra
            // are hashCode of the UUID's string form, which is a different int.
            int notifReference = notifID.hashCode();
            Logger.debug("NotificationsUtility", "Setting in notif extras notidID: "+String.valueOf(notifReference));
            // Written into extras before building. createActionExtras copies extras, so every
            // action intent created below also carries this source id.
            extras.putString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", String.valueOf(notifReference));

            if (notificationBuilder == null) {
                // createNotification picks the platform or compat path by API level and may return
                // null when a custom layout cannot be built.
                Notification notification = createNotification(context, extras, notificationJSON, SdkManager.getNotificationManager().getDefaults().getIcon(context), flags, actionClass, notifID);
                if (notification != null) {
                    // Auto-cancel is added only on this default path. Notifications from a custom
                    // builder are posted with whatever flags the builder set.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    postNotification(context, notificationManager, notification, notificationJSON, notifID.toString());
                } else {
                    Logger.debug("NotificationsUtility", "Null notification - aborting");
                }
            } else {

                // The custom builder receives no actionClass, unlike the default path.
                Notification notification = notificationBuilder.createNotification(context, extras, notificationJSON, SdkManager.getNotificationManager().getDefaults().getIcon(context), flags, notifID);
                if (notification != null) {
                    postNotification(context, notificationManager, notification, notificationJSON, notifID.toString());
                } else {
                    Logger.debug("NotificationsUtility", "Null notification - aborting");
                }
            }
        } else {
            Logger.debug("NotificationsUtility", "Nothing to show in notification");
        }

    }

  
    @TargetApi(16)
    private static Builder addAction(Builder builder, String name, PendingIntent pendingIntent) {
        // Uses icon resource 0, so the button is added without an icon.
        return builder.addAction(0, name, pendingIntent);
    }

    @TargetApi(23)
    private static Builder addActionWithInput(Builder builder, String title, PendingIntent pendingIntent, boolean supportInlineInput) {
        // A null icon here matches addAction's icon 0.
        Action.Builder actionBuilder = new Action.Builder(null, title, pendingIntent);
        if (supportInlineInput && supportsInlineInput()) {
            // Reply text is attached under the key "mce.input.value", and the button title doubles
            // as the input hint label. Both this flag and the API level must allow it.
            actionBuilder.addRemoteInput(new RemoteInput.Builder("mce.input.value").setLabel(title).build());
        }
        return builder.addAction(actionBuilder.build());
    }

    @TargetApi(16)
    private static void addExpandable(Builder builder, ExpandableContent expandable, AttributionInfo attribution, Context context, Bundle extras, int flags, Class<?> actionClass, UUID notifID) {
        // Only text and image set a style. Other types, such as custom, fall through without one.
        // setStyle and addAction return the same builder, so changes reach the caller's builder
        // even though this method returns void.
        switch (expandable.getType()) {
            case text:
                Logger.debug("NotificationsUtility", "Adding text expandable with: " + expandable.getValue());
                builder = builder.setStyle(new BigTextStyle().bigText(expandable.getValue()));
                break;
            case image:
                Logger.debug("NotificationsUtility", "Adding image expandable with: " + expandable.getValue());
                // downloadBitmap makes a blocking HTTP fetch on the calling thread. On IOException
                // or undecodable data the picture passed is null.
                builder = builder.setStyle(new BigPictureStyle().bigPicture(downloadBitmap(expandable.getValue())));
                break;
        }
        if (expandable.getActions() != null) {
            Logger.debug("NotificationsUtility", "Adding " + expandable.getActions().length + " actions");
            for (int i = 0; i < expandable.getActions().length; i++) {
                // cancel is false for every button, and all buttons share notifID, so each intent
                // carries the same notification id.
                PendingIntent pendingIntent = createActionIntent(context, extras, expandable.getActions()[i], attribution, flags, actionClass, notifID.toString(), false);
                Logger.debug("NotificationsUtility", "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());
                // On API 24+ every button goes through Action.Builder. A remote input is attached
                // only when the action type's registered handler is a TextInputAction.
                if (supportsInlineInput()) {
                    //Attempt to get the impl., and check if it is for text input
                    ActionHandler handler = ActionHandlers.getHandler(expandable.getActions()[i].getType());
                    boolean supportTextInput = handler != null && handler instanceof TextInputAction;
                    builder = addActionWithInput(builder, expandable.getActions()[i].getName(), pendingIntent, supportTextInput);
                } else {
                    builder = addAction(builder, expandable.getActions()[i].getName(), pendingIntent);
                }
            }
        }
    }

    /**
     * Compat counterpart of addExpandable, reached only from createCompatNotification below API
     * 16. It never attaches inline input.
     */
    private static void addExpandableCompat(NotificationCompat.Builder builder, ExpandableContent expandable, AttributionInfo attribution, Context context, Bundle extras, int flags, Class<?> actionClass, UUID notifID) {
        switch (expandable.getType()) {
            case text:
                Logger.debug("NotificationsUtility", "Adding text expandable with: " + expandable.getValue());
                builder = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(expandable.getValue()));
                break;
            case image:
                Logger.debug("NotificationsUtility", "Adding image expandable with: " + expandable.getValue());
                builder = builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(downloadBitmap(expandable.getValue())));
                break;
        }
        if (expandable.getActions() != null) {
            Logger.debug("NotificationsUtility", "Adding " + expandable.getActions().length + " actions");
            for (int i = 0; i < expandable.getActions().length; i++) {
                PendingIntent pendingIntent = createActionIntent(context, extras, expandable.getActions()[i], attribution, flags, actionClass, notifID.toString(), false);
                Logger.debug("NotificationsUtility", "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());
                // Icon 0, as in addAction.
                builder = builder.addAction(0, expandable.getActions()[i].getName(), pendingIntent);
            }
        }        
    }
    
    /**
     * Stores the current system notifications state and sends an event when it changed.
     * @param context - Context
     */
    public static synchronized void updateNotificationState(Context context){
        // Runs only while registered. It compares the last stored OS notification state with the
        // current one and, on a change, stores the new value and sends a "uiPushEnabled" or
        // "uiPushDisabled" StateEvent. The method is synchronized on the class, so two concurrent
        // calls cannot both read the old stored value and each send an event.
        try{
            if (RegistrationState.REGISTERED.equals(SdkManager.getRegistrationHandler().getRegistrationState(context))) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                boolean currentState = SdkPreferences.isOsNotificationsEnabled(context);
                boolean isEnabled = notificationManager.areNotificationsEnabled();
                if (isEnabled != currentState) {//notifications state changed
                    Logger.debug("NotificationsUtility", "Notifications state updated to " + isEnabled);
                    // The new state is stored before the event is sent. If sending throws, the
                    // catch below only logs, and later calls see no change, so that event is not
                    // re-sent.
                    SdkPreferences.setOsNotificationsEnabled(context, isEnabled);
                    StateEvent event = new StateEvent(isEnabled ? "uiPushEnabled" : "uiPushDisabled",
                            new Date(System.currentTimeMillis()), null);
                    SdkManager.getEventSender().send(context, event);
                }
            }
            
        }catch(Exception e){
            // Any exception, including one from the registration lookup, is logged and swallowed,
            // so callers never see a failure.
            Logger.error("NotificationsUtility", "Failed to check notifications status",e);
        }
    }
    /**
     * Create a pending intent which will trigger the action receiver.
     * @param context - Context
     * @param extras - Notification extras
     * @param action - Notification action
     * @param attribution - Notification attribution
     * @param flags - action flags
     * @param actionClass - custom action receiver class
     * @param notifID - notification ID
     * @param cancel - whether the notification should be cancelled
     * @return intent
     */
    public static PendingIntent createActionIntent(Context context, Bundle extras, NotificationAction action, AttributionInfo attribution, int flags, Class<?> actionClass, String notifID, boolean cancel) {
        // Starts from a copy of the notification extras plus the action's type, name, payload
        // bundle and attribution.
        Bundle actionExtras = createActionExtras(extras, action, attribution);
        // Explicit intent, so the broadcast is delivered to NotifActionReceiver in this package.
        Intent intent = new Intent(context, NotifActionReceiver.class);
        intent.putExtras(actionExtras);
        intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_FLAGS", flags);
        // The Class object travels as a Serializable extra; a null actionClass is stored as null.
        intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_CLASS", actionClass);
        Logger.debug("NotificationsUtility", "Setting action intent notifID: "+notifID.hashCode() + " for action " +action.getName());
        // String hashCode of notifID, the same value postNotification passes to notify, so the
        // receiver can address the posted notification.
        intent.putExtra("mce.notif.id",notifID.hashCode());
        intent.putExtra("mce.notif.cancel",cancel);
        // PendingIntent matching ignores extras, so a random request code keeps intents for
        // different buttons of the same receiver from collapsing into one PendingIntent. Flags are
        // 0.
        return PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, 0);
    }

    
    @TargetApi(16)
    public static Builder createBuilder(Context context, NotificationSpec notificationJSON, int smallIcon) {
        // The small icon is fixed here, before smallIcon may be reassigned below, so only the
        // large icon follows the configured value.
        Builder builder = new Builder(context).setSmallIcon(smallIcon).setContentTitle(notificationJSON.getSubject()).setContentText(notificationJSON.getMessage());

        // The large icon defaults to the small icon unless a large icon is configured
        int configIcon=  SdkManager.getNotificationManager().getDefaults().getLargeIcon(context);
        // A configured large icon id greater than 0 replaces the value used for the large icon.
        // Otherwise the large icon reuses the small icon resource.
        if(configIcon>0){
            smallIcon=configIcon;
        }
        // From API 23 the resource is wrapped as an Icon; earlier levels decode it into a Bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.debug("NotificationsUtility", "Setting large icon to " + smallIcon);
            builder = builder.setLargeIcon(Icon.createWithResource(context, smallIcon));
        } else {
            Logger.debug("NotificationsUtility", "Setting large icon to " + smallIcon);
            builder = builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon));
        }
        // A non-empty "icon" URL overrides the resource icon. If the download fails, null replaces
        // it.
        if(notificationJSON.getIcon() !=null && !notificationJSON.getIcon().isEmpty()){
         builder = builder.setLargeIcon(downloadBitmap(notificationJSON.getIcon()));
        }
       return builder;
    }

    @TargetApi(20)
    private static void postGroupSummary(Context context, NotificationManager manager, String group) {

        // A random id makes each summary a separate notification. It carries only the default
        // small icon, the group key and the summary flag.
        manager.notify(UUID.randomUUID().hashCode(), new Notification.Builder(context).setSmallIcon(SdkManager.getNotificationManager().getDefaults().getIcon(context)).setGroup(group).setGroupSummary(true).build());

    }

    public static Notification createNotification(Context context, Bundle extras, NotificationSpec notificationJSON, int smallIcon, int flags, Class<?> actionClass, UUID notifID) {

        // JELLY_BEAN is API 16, the level createModernNotification and its helpers target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return createModernNotification(context, extras, notificationJSON, smallIcon, flags, actionClass, notifID);
        } else {
            return createCompatNotification(context, extras, notificationJSON, smallIcon, flags, actionClass, notifID);
        }
    }

  
    public static Notification createCompatNotification(Context context, Bundle extras, NotificationSpec notificationJSON, int smallIcon, int flags, Class<?> actionClass, UUID notifID) {
        Logger.debug("NotificationsUtility", "calling old API create notification");
               
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(notificationJSON.getSubject())
                .setContentText(notificationJSON.getMessage());

        // Without an action, tapping the body has no content intent on this path.
        if (notificationJSON.getAction() != null) {
            Logger.debug("NotificationsUtility","Adding notification");
            builder = builder.setContentIntent(createActionIntent(context, extras, notificationJSON.getAction(), notificationJSON.getAttribution(), flags, actionClass, notifID.toString(), false));
        }
        
        if (notificationJSON.getExpandable() != null) {
            // Custom layouts need API 16. resolveType is called on the expandable before
            // addExpandableCompat switches on its type. The cast relies on parseExpandable
            // producing NotifContent.
            if (NotificationType.custom.equals(notificationJSON.getExpandable().getType())) {
                Logger.warn("NotificationsUtility", "Custom notifications can only be used from API level 16 or above.");
                ((NotifContent) notificationJSON.getExpandable()).resolveType();
            }
            Logger.debug("NotificationsUtility", "Adding expandable");
            addExpandableCompat(builder, notificationJSON.getExpandable(), notificationJSON.getAttribution(), context, extras, flags, actionClass, notifID);
        }
        return builder.build();
        
       
    }
    

    /**
     * Attribution is parsed first, so even a spec without an alert carries mailing id, attribution
     * and group from mceExtra.
     */
    public static NotificationSpec parseNotification(Context context, String notification, String mceExtra) throws JSONException {
        Logger.debug("NotificationsUtility", "Notification details: " + notification);

        AttributionInfo attribution = parseAttribution(context, mceExtra);
        NotificationConfig config = SdkManager.getNotificationManager().getDefaults();

        if (notification == null) {
            // The defaults-only spec has no subject, message or expandable, so showNotification
            // ends in its "Nothing to show" branch.
            return new NotifConfig(null, null, null, null, null, null, null,
                    false, false,
                    config.isSoundEnabled(context), config.getSound(context),
                    config.isVibrateEnabled(context), config.getVibratePattern(context),
                    config.isLightsEnabled(context), config.getLightsPattern(context),
                    -1, attribution);
        } else {
            JSONObject notificationJSON = new JSONObject(notification);
            ExpandableContent expandableJSON = notificationJSON.has("expandable") ? parseExpandable(notificationJSON.getJSONObject("expandable")) : null;
            // "notification-action" takes precedence over "action". Either one is parsed with an
            // optional name.
            NotificationAction actionJSON = notificationJSON.has("notification-action") ? parseAction(notificationJSON.getJSONObject("notification-action"), true) : notificationJSON.has("action") ? parseAction(notificationJSON.getJSONObject("action"),
                    true)
                    : null;
            // org.json's optString returns "" for a missing key, so subject, message and icon are
            // never null on this branch.
            String subjectJSON = notificationJSON.optString("subject");
            String messageJSON = notificationJSON.optString("message");
            String icon = notificationJSON.optString("icon");
            boolean soundEnabled = notificationJSON.optBoolean("soundEnabled", config.isSoundEnabled(context));
            Integer customSound = config.getSound(context);
            // Uses a null fallback so that only a present "sound" key triggers the lookup.
            String soundBuiltIn = notificationJSON.optString("sound", null);
            if (soundBuiltIn != null) {
                // The name is resolved in this app's res/raw. For example, "chime" with no such
                // raw resource gives 0, and the configured sound is kept.
                int soundId = context.getResources().getIdentifier(soundBuiltIn, "raw", context.getPackageName());
                if (soundId > 0) {
                    customSound = soundId;
                }
            }
            boolean vibrate = notificationJSON.optBoolean("vibrate", config.isVibrateEnabled(context));
            long[] vibratePattern = config.getVibratePattern(context);
            JSONArray vibratePatternJSON = notificationJSON.optJSONArray("vibratePattern");
            if (vibratePatternJSON != null) {
                // A supplied pattern replaces the default entirely. A non-numeric entry makes
                // getLong throw, failing the whole parse.
                vibratePattern = new long[vibratePatternJSON.length()];
                for (int i = 0; i < vibratePatternJSON.length(); i++) {
                    vibratePattern[i] = vibratePatternJSON.getLong(i);
                }
            }
            boolean lights = notificationJSON.optBoolean("lights", config.isLightsEnabled(context));
            int[] lightsPreferences = config.getLightsPattern(context);
            // The key is "lightsPreferences". applyNotificationAlerts uses it only when it has at
            // least three entries: color, on time and off time.
            JSONArray lightPreferencesJSON = notificationJSON.optJSONArray("lightsPreferences");
            if (lightPreferencesJSON != null) {
                lightsPreferences = new int[lightPreferencesJSON.length()];
                for (int i = 0; i < lightPreferencesJSON.length(); i++) {
                    lightsPreferences[i] = lightPreferencesJSON.getInt(i);
                }
            }
            String typeJSON = notificationJSON.optString("type", null);
            String payloadJSON = notificationJSON.optString("payload", null);
            boolean sensitiveJSON = notificationJSON.optBoolean("sensitive", false);
            boolean highPriorityJSON = notificationJSON.optBoolean("highPriority", false);
            // -1 marks "no badge"; applyExtendedOptions sets a number only when it is greater than
            // 0.
            int badgeJSON = notificationJSON.optInt("badge", -1);
            return new NotifConfig(typeJSON, payloadJSON, actionJSON, subjectJSON, messageJSON, icon, expandableJSON, sensitiveJSON, highPriorityJSON, soundEnabled, customSound, vibrate, vibratePattern, lights, lightsPreferences, badgeJSON,
                attribution);
        }
    }

    @TargetApi(16)
    private static Notification createModernNotification(Context context, Bundle extras, NotificationSpec notificationJSON, int smallIcon, int flags, Class<?> actionClass, UUID notifID) {
        Logger.debug("NotificationsUtility", "calling new API create notification");
        // createBuilder already applies title, text, small icon and large icon, including any
        // downloaded icon.
        Builder builder = createBuilder(context, notificationJSON, smallIcon);

        if (notificationJSON.getAction() != null) {
            Logger.debug("NotificationsUtility", "Adding notification action");
            builder = builder.setContentIntent(createActionIntent(context, extras, notificationJSON.getAction(), notificationJSON.getAttribution(), flags, actionClass, notifID.toString(), false));
        } else {
            Logger.debug("NotificationsUtility", "No notification action");
        }
        if (notificationJSON.getExpandable() != null) {
            // A custom expandable short-circuits the rest. It returns right after attaching
            // bigContentView, so applyExtendedOptions (visibility, priority, channel, badge,
            // group) is never applied to it.
            if (NotificationType.custom.equals(notificationJSON.getExpandable().getType())) {
                RemoteViews view = createCustomViews(context, notificationJSON, extras, flags, actionClass, notifID);
                if (view != null) {
                    Logger.debug("NotificationsUtility", "Adding custom expandable with layout: " + notificationJSON.getExpandable().getValue());
                    Notification n = builder.build();
                    n.bigContentView = view;
                    return n;
                } else {
                    Logger.debug("NotificationsUtility", "Custom expandable failed.");
                    // A null return makes showNotification log "Null notification" and post
                    // nothing.
                    return null;
                }
            }
            Logger.debug("NotificationsUtility", "Adding expandable");
            addExpandable(builder, notificationJSON.getExpandable(), notificationJSON.getAttribution(), context, extras, flags, actionClass, notifID);
        }
        // Visibility and setGroup need API 21, hence the LOLLIPOP gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyExtendedOptions(context, builder, notificationJSON);
        }
        return builder.build();
    }

 
    public static NotificationAction parseAction(JSONObject actionJSON, boolean isOptional) throws JSONException {
        // getString throws JSONException when "type" is absent.
        String actionType = actionJSON.getString("type");
        if (actionType == null) {
            throw new JSONException("Missing notification type in action");
        }
        // Returns null when "name" is absent. Only non-optional actions, those inside expandable
        // action arrays, reject that.
        String actionName = actionJSON.optString("name", null);
        if (!isOptional && actionName == null) {
            throw new JSONException("Missing notification name in action");
        }

        Iterator<String> it = actionJSON.keys();
        Map<String, String> payload = new HashMap<String, String>();
        while (it.hasNext()) {
            final String key = it.next();
            if (!"type".equals(key) && !"name".equals(key)) {
                payload.put(key, actionJSON.get(key).toString());
            }
        }
        return new ActionImpl(actionType, actionName, payload);
    }

 
    private static ExpandableContent parseExpandable(JSONObject expandableJSON) throws JSONException {
        try {
            // valueOf throws IllegalArgumentException for a name that is not a NotificationType
            // constant; the catch below rethrows it as JSONException.
            NotificationType type = NotificationType.valueOf(expandableJSON.getString("type"));
            String value = expandableJSON.optString("value");
            // "expandable-actions" takes precedence over "actions". parseActions keeps at most
            // three entries and requires each to have a name.
            NotificationAction[] actions = expandableJSON.has("expandable-actions") ? parseActions(expandableJSON, "expandable-actions") : expandableJSON.has("actions") ? parseActions(expandableJSON, "actions") : null;
            NotifContent content = new NotifContent(type, value, actions);
            if (NotificationType.custom == type) {
                // Only custom expandables read "text" and "image"; createCustomViews later fills
                // layout views from them.
                content.setContent(expandableJSON.optString("text", null), expandableJSON.optString("image", null));
            }
            return content;
        } catch (IllegalArgumentException e) {
            throw new JSONException("Illegal expandable type: " + expandableJSON.getString("type"));
        }
    }

    private static AttributionInfo parseAttribution(Context context, String mceExtra) throws JSONException {
        // A NotifTexts object is always returned, so callers such as createActionExtras can read
        // it without a null check. It stays empty when mceExtra is null.
        NotifTexts attributionKeys = new NotifTexts();
        Logger.debug("NotificationsUtility", "MCE payload: " + mceExtra);
        if (mceExtra != null) {
            JSONObject mce = new JSONObject(mceExtra);

            String attribution = mce.optString("attribution");
            // Blank attribution strings are not stored.
            if (attribution != null && attribution.trim().length() > 0) {
                attributionKeys.setAttribution(attribution);
            }
            String mailingId = mce.optString("mailingId");
            Logger.verbose("NotificationsUtility", "Searching for mailingId in message payload: " + mceExtra + " and found " + mailingId);
            if (mailingId != null && mailingId.trim().length() > 0) {
                Logger.verbose("NotificationsUtility", "Setting payload mailingId to: " + mailingId);
                attributionKeys.setMailingId(mailingId);
            }

            String group = mce.optString("group");

            // An explicit group wins. optString yields "" for a missing key, so the else branch is
            // reached whenever group is empty. With group-by-attribution enabled, the group then
            // becomes the attribution string as read, even if it is blank.
            if (group != null && !group.isEmpty()) {
                attributionKeys.setGroup(group);
            } else if (attribution != null) {
                if (NotificationPreferences.isGroupByAttribution(context)) {
                    attributionKeys.setGroup(attribution);
                }
            }
        }
        return attributionKeys;
    }

  
    public static NotificationSpec parseBundle(Context context, Bundle extras) throws JSONException {
        // A missing key yields null. A null alert produces the defaults-only spec, and a null mce
        // produces empty attribution.
        String alertValue = extras.getString("alert");
        String mceValue = extras.getString("mce");
        return parseNotificationPayload(context, alertValue, mceValue);
    }

   public static NotificationSpec parseNotificationPayload(Context context, String alert, String extra) throws JSONException {
        return parseNotification(context, alert, extra);
    }

    private static Bundle createActionExtras(Bundle extras, NotificationAction action, AttributionInfo attributionInfo) {
        // Copying the extras keeps the original payload keys, including the source id set in
        // showNotification, alongside the action fields.
        Bundle actionExtras = new Bundle(extras);
        actionExtras.putString("MCE.notif.type", action.getType());
        actionExtras.putString("MCE.notif.name", action.getName());
        Bundle mcePayloadExtras = new Bundle();
        // Payload values go into a nested bundle under "MCE.payload", so their keys cannot
        // overwrite top-level extras.
        for (String key : action.getPayloadKeys()) {
            mcePayloadExtras.putString(key, action.getPayloadValue(key));
        }
        actionExtras.putBundle("MCE.payload", mcePayloadExtras);
        // Attribution and mailing id are added only when present, so the receiver must treat them
        // as optional.
        if (attributionInfo.getAttribution() != null) {
            actionExtras.putString("MCE.attribution", attributionInfo.getAttribution());
        }
        if (attributionInfo.getMailingId() != null) {
            Logger.verbose("NotificationsUtility", "Setting mailingId in action extra to " + attributionInfo.getMailingId());
            actionExtras.putString("MCE.mailingId", attributionInfo.getMailingId());
        } else {
            Logger.verbose("NotificationsUtility", "No setting for mailingId in action extra");
        }
        return actionExtras;
    }

    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and is handled by the
            // catch below. Other runtime exceptions propagate to the caller.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, so callers can get null
                // even without an exception.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Logger.debug("NotificationsUtility", "FAiled to get bitmap from url " + url, e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on success and failure alike, after the try-with-resources has
                // closed the stream.
                connection.disconnect();
            }
        }

    }

    private static RemoteViews createCustomViews(Context context, NotificationSpec notificationJSON, Bundle notificationExtras, int flags, Class<?> actionClass, UUID notifID) {
        try {
            // For custom expandables the value holds a layout name, which is looked up in the
            // layouts stored in NotificationPreferences.
            String layoutName = notificationJSON.getExpandable().getValue();
            if (layoutName != null) {
                CustomLayoutConfig layout = NotificationPreferences.getCustomLayout(context, layoutName);
                if (layout != null) {
                    RemoteViews view = new RemoteViews(context.getPackageName(), layout.getLayoutId());
                    // Text and image are set only when the payload supplies them and the layout
                    // declares a nonzero view id.
                    if (notificationJSON.getExpandable().getText() != null && layout.getTextId() != 0) {
                        view.setTextViewText(layout.getTextId(), notificationJSON.getExpandable().getText());
                    }
                    if (notificationJSON.getExpandable().getImage() != null && layout.getImageId() != 0) {
                        view.setImageViewBitmap(layout.getImageId(), downloadBitmap(notificationJSON.getExpandable().getImage()));
                    }
                    if (notificationJSON.getExpandable().getActions() != null && layout.getActions() != null) {
                        Logger.debug("NotificationsUtility", "Adding " + notificationJSON.getExpandable().getActions().length + " actions");
                        // Buttons are paired by index up to the smaller count. For example, three
                        // actions and a layout with two slots give two buttons, and the third
                        // action is dropped.
                        int buttonCount = Math.min(notificationJSON.getExpandable().getActions().length, layout.getActions().length);
                        for (int i = 0; i < buttonCount; i++) {
                            PendingIntent pendingIntent = createActionIntent(context, notificationExtras, notificationJSON.getExpandable().getActions()[i], notificationJSON.getAttribution(), flags, actionClass, notifID.toString(), false);
                            Logger.debug("NotificationsUtility", "Adding action #" + i + ".  type: " + notificationJSON.getExpandable().getActions()[i].getType());
                            String name = notificationJSON.getExpandable().getActions()[i].getName();
                            // The action name is written into the slot only if the slot allows
                            // text and the name is non-blank. Otherwise the layout's own label
                            // stays.
                            if (layout.getActions()[i].isSupportText() && name != null && name.trim().length() > 0) {
                                Logger.debug("NotificationsUtility", "Setting name of action #" + i + ".  to: " + name);
                                view.setTextViewText(layout.getActions()[i].getViewId(), name);
                            }
                            view.setOnClickPendingIntent(layout.getActions()[i].getViewId(), pendingIntent);
                            Logger.debug("NotificationsUtility", "Done with action #" + i + ".");
                        }
                    }
                    return view;
                } else {
                    Logger.error("NotificationsUtility", "Could not find custom layout " + layoutName);
                    return null;
                }
            } else {
                Logger.error("NotificationsUtility", "No layout name received for custom layout.");
                return null;
            }

        } catch (Throwable e) {
            Logger.error("NotificationsUtility", "Failed to create custom layout.", e);
            return null;
        }
    }

    private static NotificationAction[] parseActions(JSONObject expandableJSON, String key) throws JSONException {
        JSONArray actionsJSON = expandableJSON.getJSONArray(key);
        // Caps at three actions; an array of five keeps indices 0 to 2. A missing name in any kept
        // entry throws and fails the whole notification parse.
        int jsonActions = Math.min(actionsJSON.length(), 3);
        NotificationAction[] actions = new NotificationAction[jsonActions];
        for (int i = 0; i < jsonActions; i++) {
            actions[i] = parseAction(actionsJSON.getJSONObject(i), false);
        }
        return actions;
    }


    private static String getGroupKey(Notification notification) {
        // KITKAT_WATCH is API 20, where Notification.getGroup exists. Lower levels return null, so
        // no group summary is posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return getGroupKeyApi20(notification);
        }
        return null;
    }

    // Only called on API level 20 or above
    @TargetApi(20)
    private static String getGroupKeyApi20(Notification notification) {
        return notification.getGroup();
    }

    public static void postNotification(Context context, NotificationManager notificationManager, Notification notification, NotificationSpec notificationJSON, String notifID) {
        // Alerts are applied to the built notification rather than the builder, so they reach
        // custom-builder notifications too.
        applyNotificationAlerts(context, notification, notificationJSON);
        String group = getGroupKey(notification);
        // A group summary is posted when the group has no active notification yet
        boolean postSummary = supportsInlineInput() && group != null && !group.isEmpty() ? isGroupInactive(notificationManager, group) : false;
        Logger.debug("NotificationsUtility", "Displaying notification with notifID: " + notifID.hashCode());
        // Uses the String hashCode of the id, matching "mce.notif.id" in action intents.
        notificationManager.notify(notifID.hashCode(), notification);
        if (postSummary) {
            postGroupSummary(context, notificationManager, group);
        }
    }

    private static void applyNotificationAlerts(Context context, Notification notification, NotificationSpec notificationJSON) {
        if (SdkManager.getNotificationManager().getDefaults().isSoundEnabled(context)) {
            Integer sound = notificationJSON.getSound();
            if (sound == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
            }
        }
        if (notificationJSON.isVibrateEnabled()) {
            long[] vibratePattern = notificationJSON.getVibratePattern();
            // A supplied non-empty pattern is used as is. An empty or absent one falls back to the
            // system default vibration.
            if (vibratePattern != null && vibratePattern.length != 0) {
                notification.vibrate = vibratePattern;
            } else {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        if (notificationJSON.isLightsEnabled()) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // color, on time and off time
            int[] lightsPreferences = notificationJSON.getLightsPreferences();
            // Only the first three entries are read. For example, [0xFF00FF00, 500, 1000] means
            // green, on 500 ms, off 1000 ms. Fewer than three entries fall back to the default
            // lights.
            if (lightsPreferences != null && lightsPreferences.length >= 3) {
                notification.ledARGB = lightsPreferences[0];
                notification.ledOnMS = lightsPreferences[1];
                notification.ledOffMS = lightsPreferences[2];
            } else {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            }
        }
    }

    @TargetApi(23)
    private static boolean isGroupInactive(NotificationManager manager, String group) {
        // Returns this app's currently shown notifications. The group counts as inactive when none
        // of them carry the same group key.
        StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
        if (activeNotifications != null) {
            for (StatusBarNotification activeNotification : activeNotifications) {
                if (group.equals(activeNotification.getNotification().getGroup())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    
    
    @TargetApi(26)
    private static void setBadge(Context context, Builder builder, int notifBadge) {
    	Logger.debug("NotificationsUtility", "Set notification badge " + notifBadge );
    	// The number is used as the notification's count, for example for launcher badges.
    	builder.setNumber(notifBadge);
    }
    
    @TargetApi(26)
    private static void setChannel(Context context, Builder builder) {
    	// Without a stored channel id no channel is set on the builder.
    	String channelName = NotificationPreferences.getNotificationChannelId(context);
    	if (channelName != null) {
    		Logger.debug("NotificationsUtility", "Set notification channel " + channelName );
    		builder.setChannelId(channelName);
    	}
    }
    
    @TargetApi(21)
    private static void applyExtendedOptions(Context context, Builder builder, NotificationSpec notificationJSON) {
    	// A sensitive notification is hidden entirely on a secure lock screen.
    	if (notificationJSON.isSensitive()){
    		builder.setVisibility(Notification.VISIBILITY_SECRET); 
    	}
    	if (notificationJSON.isHighPriority()) {
    		builder.setPriority(Notification.PRIORITY_MAX);
    	}
    	
    	//Android 8 - apply the channel and the notification badge in case they are present
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		setChannel(context, builder);
    		// Only positive badge values are applied, so the default -1 and 0 leave the number
    		// unset.
    		if (notificationJSON.getBadge()>0) {
    			setBadge(context, builder, notificationJSON.getBadge());
    		}
    	}
    	
    	//Notification group taken from the attribution info
    	AttributionInfo attribution = notificationJSON.getAttribution();
    	// This is the only place a group reaches a notification. Compat and custom-layout
    	// notifications therefore never get a group or a summary.
    	if (attribution !=null && attribution.getGroup() != null) {
    		builder.setGroup(attribution.getGroup());
    	}
    }

    /**
     * Describes one button slot of a custom layout: the view that receives the click intent, and
     * whether its text may be replaced by the action name.
     */
    public static class ActionButtonConfig {
       private int viewId;
       private boolean supportText;

       ActionButtonConfig(int viewId, boolean supportText) {
          this.viewId = viewId;
          this.supportText = supportText;
       }

       static ActionButtonConfig parse(JSONObject object) throws JSONException {
          // Both "view" and "supportText" are required; getInt and getBoolean throw JSONException
          // when either is missing.
          int viewId = object.getInt("view");
          boolean canName = object.getBoolean("supportText");
          return new ActionButtonConfig(viewId, canName);
       }

       public int getViewId() {
          return this.viewId;
       }

       public boolean isSupportText() {
          return this.supportText;
       }
    }

    /**
     * Describes a custom expanded layout: the layout resource, optional text and image view ids,
     * where 0 means unused, and the button slots.
     */
    public static class CustomLayoutConfig {
       private int layoutId;
       private ActionButtonConfig[] actions;
       private int textId;
       private int imageId;

       /**
        * With varargs, passing a null array leaves actions null, which createCustomViews treats as
        * "no buttons".
        */
       CustomLayoutConfig(int layoutId, int textId, int imageId, ActionButtonConfig... actions) {
          this.layoutId = layoutId;
          this.textId = textId;
          this.imageId = imageId;
          this.actions = actions;
       }

       public static CustomLayoutConfig parse(JSONObject object) throws JSONException {
          // "layout", "text" and "image" are all required ints. Store 0 for text or image to skip
          // that view.
          int layoutId = object.getInt("layout");
          int textId = object.getInt("text");
          int imageId = object.getInt("image");
          ActionButtonConfig[] actions = null;
          // Without "actions" the config has a null slot array, so no buttons are wired even when
          // the payload has actions.
          if (object.has("actions")) {
             JSONArray actionsJSON = object.getJSONArray("actions");
             int actionCount = actionsJSON.length();
             actions = new ActionButtonConfig[actionCount];
             for (int i = 0; i < actionCount; i++) {
                actions[i] = NotificationsUtility.ActionButtonConfig.parse(actionsJSON.getJSONObject(i));
             }
          }
          return new CustomLayoutConfig(layoutId, textId, imageId, actions);
       }

       public ActionButtonConfig[] getActions() {
          return this.actions;
       }

       public int getImageId() {
          return this.imageId;
       }

       public int getLayoutId() {
          return this.layoutId;
       }

       public int getTextId() {
          return this.textId;
       }
    }
}
