/*
 * Builds server URLs by joining a base URL and path segments with slashes. It returns an empty
 * string instead of throwing when the base is null, the result fails to parse, or its scheme is
 * not http or https.
 */
package app.sdk.support;

import app.log.Logger;

import app.mce.Endpoint;

import java.net.URL;

public class UrlBuilder {
    private static final String LOG_TAG = "MceServerUrl";

    protected static final String getServerUrl() {
        return Endpoint.getInstance().getBaseUrl();
    }

    protected String buildUrl(String baseUrl, String... relativePaths) {
        if (baseUrl == null) {
            Logger.debug(LOG_TAG, "Server url not configured. Returning empty url");
            return "";
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        for (String relativePath : relativePaths) {
            sb.append('/').append(relativePath);
        }
        Logger.debug(LOG_TAG, "Build url: " + sb);
        String url = sb.toString();
        try {
            URL urlObj = new URL(url);
            if (!urlObj.getProtocol().equalsIgnoreCase("http") && !urlObj.getProtocol().equalsIgnoreCase("https")) {
                Logger.error(LOG_TAG, "Invalid URL: " + url);
                return "";
            }
            return urlObj.toString();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Invalid URL: " + url, e);
            return "";
        }
    }
}
