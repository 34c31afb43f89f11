/*
 * Holds one event's fields in final fields set once by the constructor; the attribute list is
 * stored and returned exactly as passed in.
 */
package app.event;

import java.util.Date;
import java.util.List;

import attribute.Attribute;

/**
 * An event for the SDK server: type, name, time, attributes and the attribution and mailing id of
 * the message it comes from (both may be null).
 */
public class LocationEvent {
    private final String type;
    private final String name;
    private final Date timestamp;
    private final List<Attribute> attributes;
    private final String attribution;
    private final String mailingId;

    /**
     * No argument is checked. Queuing through EventSender calls getTimestamp().getTime(), so a
     * queued event needs a timestamp, and the events table rejects a null type or name.
     */
    public LocationEvent(String type, String name, Date timestamp, List<Attribute> attributes, String attribution, String mailingId) {
        this.type = type;
        this.name = name;
        this.timestamp = timestamp;
        this.attributes = attributes;
        this.attribution = attribution;
        this.mailingId = mailingId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getMailingId() {
        return mailingId;
    }

    @Override
    public String toString() {
        // This text appears in EventSender's queue and error log messages.
        return "{type = " + type + ", name = " + name + ", timestamp = " + timestamp + ", attributes = " + attributes
                + ", attribution = " + attribution + ", mailingId = " + mailingId + "}";
    }
}
