/*
 * Holds the channel id, user id and token passed to its constructor and returns them unchanged;
 * callers such as RegistrationIntentService treat a null channel id as not registered.
 */
package co.ralbevio.mobile.push.sdk.registration;

import app.config.AppInfo;

public class RegistrationInfo implements AppInfo {
    private String channelId;
    private String userId;
    private String token;

    RegistrationInfo(String channelId, String userId, String token) {
        this.channelId = channelId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
