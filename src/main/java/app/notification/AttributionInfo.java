/*
 * Exposes a notification's attribution, mailing id and group.
 */
package app.notification;

public interface AttributionInfo {
    String getAttribution();

    String getMailingId();

    String getGroup();
}
