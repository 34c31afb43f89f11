package co.ralbevio.mobile.push.sdk.registration;

import app.config.AppInfo;

public class RegistrationInfo implements AppInfo {
    private String channelId;
    private String userId;
    private String token;

    /**
     * Read back through AppInfo: getVersion gives the channel id, getPackageName the user id and
     * getName the token.
     */
    RegistrationInfo(String channelId, String userId, String token) {
        this.channelId = channelId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public String getVersion() {
        return channelId;
    }

    @Override
    public String getName() {
        return token;
    }

    @Override
    public String getPackageName() {
        return userId;
    }
}
