/*
 * Builds the server endpoints for attribute requests from the configured server URL, the app key
 * and the registered user and channel ids. The shared urls factory is used by AttributesSender.
 * The ids are read at call time, and the senders check both for null before any URL is built.
 */
package app.attributes;

import android.content.Context;

import app.config.AppInfo;
import app.mce.SdkManager;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.UrlBuilder;

public class AttributesUrls extends PreferenceHelper {
	static final UrlFactory urls = new UrlFactory();
	
	static class UrlFactory extends UrlBuilder {
		/**
		 * Channel URL: server/3.0/apps/<appKey>/users/<userId>/channels/<channelId>/attributes.
		 */
		final String channelUrl(Context context) {
			return buildChannelUrl(getServerUrl(), context);
		}

		/**
		 * Taking the base URL as a parameter lets a different server be passed in; channelUrl
		 * supplies getServerUrl().
		 */
		final String buildChannelUrl(String serverUrl, Context context) {

            AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
            String userId = appInfo.getUserId();
            String channelId = appInfo.getChannelId();

			String channelUrl = buildUrl(serverUrl, "3.0",
										"apps", SdkManager.getRegistrationHandler().getAppKey(context),
										"users", userId,
										"channels", channelId,
										"attributes");

			return channelUrl;
		}

		final String userUrl(Context context) {
			return buildUserUrl(getServerUrl(), context);
		}
		
		/**
		 * User URL: server/3.0/apps/<appKey>/users/<userId>/attributes. It omits the channel
		 * segments.
		 */
		final String buildUserUrl(String serverUrl, Context context) {
			String userId = SdkManager.getRegistrationHandler().getAppInfo(context).getUserId();

			String userUrl = buildUrl(serverUrl, "3.0", "apps", SdkManager.getRegistrationHandler().getAppKey(context), "users",
									  userId, "attributes");

			return userUrl;
		}
	}
}
