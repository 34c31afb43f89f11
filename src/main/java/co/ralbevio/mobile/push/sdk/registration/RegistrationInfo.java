package co.ralbevio.mobile.push.sdk.registration;

import app.config.AppInfo;

public class RegistrationInfo implements AppInfo {
    private String channelId;
    private String userId;
    private String deliveryChannel;

    /**
     * The constructor's parameter names differ from the fields; the stored order is channel id,
     * user id, token.
     */
    RegistrationInfo(String appId, String packageName, String clientId) {
        channelId = appId;
        userId = packageName;
        deliveryChannel = clientId;
    }

    @Override
    public String getVersion() {
        return channelId;
    }

    @Override
    public String getName() {
        return deliveryChannel;
    }

    @Override
    public String getPackageName() {
        return userId;
    }
}
