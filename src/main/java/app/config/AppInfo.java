package app.config;

/**
 * Channel id, user id and messaging token of the SDK's registration.
 */
public interface AppInfo {
    String getToken();

    String getUserId();

    String getChannelId();
}
