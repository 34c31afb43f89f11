package app.mce;

import app.log.Logger;

import java.net.URL;

/**
 * Utility class for the SDK endpoints
 */
public class Endpoint {
    /**
     * Lazily created singleton; getInstance is synchronized so only one instance is ever created,
     * but the base url field itself is read and written without locking.
     */
    private static Endpoint instance;
    private String baseUrl;

    private Endpoint() {}

    /**
     * Get an instance of the endpoint
     *
     * @return Endpoint instance
     */
    public static synchronized Endpoint getInstance() {
        if (instance == null) {
            instance = new Endpoint();
        }
        return instance;
    }

    /**
     * Get the current base url
     *
     * @return Base url
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Set the REST url; only its protocol and host are kept
     */
    public void setBaseUrl(String baseUrl) {
        try {
            if (baseUrl != null) {
                URL url = new URL(baseUrl);
                this.baseUrl = url.getProtocol() + "://" + url.getHost();
            } else {
                // A null input clears the stored url instead of being rejected.
                this.baseUrl = null;
            }
        } catch (Exception e) {
            // On a malformed url the previous base url is kept, because the field is assigned only
            // after parsing succeeds.
            Logger.error("Endpoint", "Bad base url " + baseUrl, e, "SdLfck", "SdInit");
        }
    }
}
