/*
 * Supplies two fixed key strings, one for a channel id and one for a channel name, through the
 * single shared INSTANCE. The private constructor blocks any other instance.
 */
package app.plugin;

public final class ChannelKeys {

    public static final ChannelKeys INSTANCE = new ChannelKeys();

    private final static String CHANNEL_ID_KEY = "infobip_channel_idcom.example.app";
    private final static String CHANNEL_NAME_KEY = "infobip_channel_namecom.example.app";

    private ChannelKeys() {
    }

    public String getChannelIdKey() {
        return CHANNEL_ID_KEY;
    }

    public String getChannelNameKey() {
        return CHANNEL_NAME_KEY;
    }
}
