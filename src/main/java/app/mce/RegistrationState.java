package app.mce;

/**
 *  SDK states for internal state management.
 */
public enum RegistrationState {
    /**
     * SdkManager.shutdown sets this state after cleanup.
     */
    STOPPED,

    UNREGISTERED,

    REGISTERED,

    /**
     * A registration update is in progress.
     */
    UPDATING
}
