package co.ralbevio.mobile.push.sdk.notification;

import notify.AttributionInfo;

/**
 * Title, body and hint of a notification. The setters are package-private, so values are filled in
 * only within this package.
 */
public class NotifTexts implements AttributionInfo {
    private String title;
    private String body;
    private String hint;

    NotifTexts() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getHint() {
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
