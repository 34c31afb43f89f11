package app.event;

import java.util.Date;
import java.util.List;

import attribute.Attribute;

/**
 * An application state event (for example uiPushEnabled), of type "application".
 */
public class StateEvent extends LocationEvent {
    public StateEvent(String name, Date timestamp, List<Attribute> attributes) {
        // The type is always application; attribution and mailing id are always null.
        super("application", name, timestamp, attributes, null, null);
    }
}
