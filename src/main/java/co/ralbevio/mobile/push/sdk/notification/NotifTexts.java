package co.ralbevio.mobile.push.sdk.notification;

import app.notification.AttributionInfo;

/**
 * Attribution, mailing id and group of a notification (set as title, body and hint). The setters are
 * package-private, so values are filled in only within this package.
 */
public class NotifTexts implements AttributionInfo {
    private String title;
    private String body;
    private String hint;

    NotifTexts() {
    }

    @Override
    public String getAttribution() {
        return title;
    }

    @Override
    public String getMailingId() {
        return body;
    }

    @Override
    public String getGroup() {
        return hint;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setHint(String hint) {
        this.hint = hint;
    }

    void setBody(String body) {
        this.body = body;
    }
}
