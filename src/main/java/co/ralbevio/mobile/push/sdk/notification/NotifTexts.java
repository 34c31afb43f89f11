package co.ralbevio.mobile.push.sdk.notification;

import app.notification.AttributionInfo;

/**
 * Attribution, mailing id and group of a notification. The setters are
 * package-private, so values are filled in only within this package.
 */
public class NotifTexts implements AttributionInfo {
    private String attribution;
    private String mailingId;
    private String group;

    NotifTexts() {
    }

    @Override
    public String getAttribution() {
        return attribution;
    }

    @Override
    public String getMailingId() {
        return mailingId;
    }

    @Override
    public String getGroup() {
        return group;
    }

    void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    void setGroup(String group) {
        this.group = group;
    }

    void setMailingId(String mailingId) {
        this.mailingId = mailingId;
    }
}
