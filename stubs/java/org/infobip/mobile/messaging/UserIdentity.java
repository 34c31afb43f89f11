// Stand-in for the Infobip SDK's org.infobip.mobile.messaging.UserIdentity: the identity a user is personalized with.
package org.infobip.mobile.messaging;

public class UserIdentity {
    private String externalUserId;

    public String getExternalUserId() {
        return externalUserId;
    }

    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId;
    }
}
