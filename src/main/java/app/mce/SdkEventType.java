package app.mce;

/**
 * SDK event types
 */
public enum SdkEventType {
    /**
     * Event type for MCE messages (push notifications)
     */
    MESSAGE_RECEIVED,
    /**
     * Event type for SDK registration
     */
    SDK_REGISTERED,

    /**
     * Event type for a registered delivery channel, the counterpart of
     * DELIVERY_CHANNEL_UNREGISTERED below.
     */
    DELIVERY_CHANNEL_REGISTERED,
    /**
     * Event type for unregistered push token.
     */
    DELIVERY_CHANNEL_UNREGISTERED,
    /**
     * Event for error in SDK.
     */
    SDK_ERROR,
    /**
     * Event type for session start
     */
    SESSION_START,
    /**
     * Event type for session end
     */
    SESSION_END,
    /**
     * Event type for custom notification action
     */
    NOTIFICATION_ACTION,
    /**
     * Event type for attributes operations
     */
    ATTRIBUTES_OPERATION,
    /**
     * Event type for send events
     */
    SEND_EVENTS,
    /**
     * Event type for ignored push messages
     */
    ILLEGAL_MESSAGE_RECEIVED,
    /**
     * Event type for SDK state change
     */
    SDK_REGISTRATION_CHANGED,
    /**
     * Event type for registration updates.
     */
    SDK_REGISTRATION_UPDATED,
    /**
     * Event type for geofence entry
     */
    GEOFENCE_ENTRY,
    /**
     * Event type for geofence exit
     */
    GEOFENCE_EXIT,
    /**
     * Event type for geofence dwell
     */
    GEOFENCE_DWELL,
    /**
     * Event type for iBeacon entry
     */
    IBEACON_ENTRY,
    /**
     * Event type for iBeacon exit
     */
    IBEACON_EXIT,
    /**
     * Event type for iBeacon dwell
     */
    IBEACON_DWELL,
    /**
     * Event type for location updates
     */
    LOCATION_UPDATE
}
