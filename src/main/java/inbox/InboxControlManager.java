package inbox;

/**
 * Holds the inbox control named by the SDK configuration.
 */
public class InboxControlManager {
    private static InboxControl inboxControl;

    /**
     * Synchronized, so a control set on one thread is seen on others. It stays null until set.
     */
    public static synchronized void setInboxControl(InboxControl control) {
        inboxControl = control;
    }

    public static synchronized InboxControl getInboxControl() {
        return inboxControl;
    }

    /**
     * Implemented by the class that the configuration names; created by class name.
     */
    public interface InboxControl {
    }
}
