/*
 * Checks that Endpoint keeps only protocol and host of a base URL, and how UrlBuilder joins path
 * segments.
 */
package app.sdk.support;

import static org.junit.Assert.assertEquals;

import app.mce.Endpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {
    @Test
    public void endpointKeepsProtocolAndHostAndUrlsJoinTheSegments() {
        Endpoint.getInstance().setBaseUrl("https://sdk.example.com:8443/api");
        // The unparsable value is rejected and the earlier URL is kept reduced to protocol and
        // host: port 8443 and /api are dropped.
        Endpoint.getInstance().setBaseUrl("not a url");
        assertEquals("https://sdk.example.com", Endpoint.getInstance().getBaseUrl());

        UrlBuilder builder = new UrlBuilder();
        // Segments join with slashes after the base, so base plus 3.0, apps and key ends in
        // /3.0/apps/key; a null or ftp base yields an empty string.
        assertEquals("https://sdk.example.com/3.0/apps/key", builder.buildUrl(UrlBuilder.getServerUrl(), "3.0", "apps", "key"));
        assertEquals("", builder.buildUrl(null, "3.0"));
        assertEquals("", builder.buildUrl("ftp://sdk.example.com", "3.0"));
    }
}
