/*
 * Sends attribute changes to the server and keeps the local cache of sent attributes in step with
 * it. setAttributes and deleteAttributes both drop entries the cache shows need no request, check
 * registration, choose the channel or user URL from AttributesUrls and call HttpClient. Only HTTP
 * 202 counts as success, and only then is StoredAttributes updated and, if requested, an operation
 * event broadcast. Both return an OperationResult that carries the success flag and the HTTP
 * response, if one was made.
 */
package app.attributes;

import android.content.Context;
import android.os.Bundle;

import app.config.AppInfo;
import app.log.Logger;
import app.mce.OperationResult;
import app.mce.SdkEventType;
import app.mce.SdkManager;
import app.messaging2.MessagingManager;
import attribute.AttributeOperations;

import java.io.IOException;

import app.log.HttpClient;
import app.log.HttpClient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributesSender {
	/**
	 * The bundle is sent through MessagingManager as an ATTRIBUTES_OPERATION event, with null as
	 * the final argument.
	 */
	private static void broadcastOperation(Context context, Bundle bundle) throws JSONException {
        MessagingManager.broadcastFeedback(context,
                                           SdkEventType.ATTRIBUTES_OPERATION,
                                           bundle,
                                           null);
	}
	
	/**
	 * attributeKeysJson is an object with a "keys" array of attribute names. The registration
	 * check runs before filtering, so an unregistered device reports failure even when nothing
	 * would have been sent.
	 */
	public static OperationResult deleteAttributes(Context context,
												   boolean isChannelAttributes,
                                                   String attributeKeysJson,
                                                   boolean broadcast) throws IOException {
            AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
            String userId = appInfo.getUserId();
            String channelId = appInfo.getChannelId();
            // A null user id or channel id means the device is not registered, and both are
            // needed for the request URL.
            if ((channelId == null) || (userId == null)) {
                Logger.info("AttributesManager",
                            "Device not registered - not deleting attributes");
                return new OperationResult(false, null, null);
            }

            // filter the keys that need to be sent to the server
            attributeKeysJson = StoredAttributes.filterAttributeKeys(context, attributeKeysJson);
            if (attributeKeysJson == null) {
                // everything was already filtered. Return success.
                return new OperationResult(true, null, null);
            }
            Logger.debug("AttributesManager",
                         "Delete attributes will be sent to the server with isChannel = "
                         + isChannelAttributes,
                         "Attr");

            String url;
            if (isChannelAttributes) {
                url = AttributesUrls.urls.channelUrl(context);
            } else {
                url = AttributesUrls.urls.userUrl(context);
            }

            // send the delete request
            HttpResponse httpResponse = HttpClient.delete(url, attributeKeysJson);
            // Any code other than 202, or a null response, returns failure with the response
            // attached so the caller can inspect it.
            if ((httpResponse != null) && (httpResponse.getCode() == 202)) {
                Logger.debug("AttributesManager",
                             "Delete attributes was successfully sent to the server: " +
                             httpResponse.getCode(),
                             "Attr", "SrvA");
                // update what is stored in the db
                try {
                    // addKeys rewrites each deleted key with null JSON instead of removing the
                    // row. hasKey therefore stays true, so a repeated delete is still sent.
                    // needsUpdate also sees a difference, so a later set of the same key is sent
                    // too.
                    StoredAttributes.StoredAttributesHelper helper = StoredAttributes.getInstance(context);
                    JSONObject jsDelete = new JSONObject(attributeKeysJson);
                    JSONArray jsDeleteKeys = jsDelete.getJSONArray("keys");
                    helper.addKeys(jsDeleteKeys);
                    Logger.debug("AttributesManager",
                                 "Stored attributes state: "+helper.getStoredAttributes(),
                                 "Attr");
                } catch (JSONException e) {
                    // ignored
                }
                if (broadcast) {
                    try {
                        // The bundle is built from the filtered keys, so listeners only hear about
                        // keys that were actually sent.
                        Bundle bundle = buildDeleteBundle(attributeKeysJson);
                        broadcastOperation(context, bundle);
                    } catch (JSONException e) {
                        Logger.error("AttributesManager",
                                     "Failed to broadcast set attributes operation", e,
                                     "Attr");
                    }
                }
                return new OperationResult(true, httpResponse, null);
            } else {
                return new OperationResult(false, httpResponse, null);
            }
	}
	
	/**
	 * The "keys" array is stored as JSON text in the bundle along with the operation type. The
	 * method throws if "keys" is missing.
	 */
	private static Bundle buildDeleteBundle(String attributesKeysJson) throws JSONException {
		JSONObject jsAttributes = new JSONObject(attributesKeysJson);
		JSONArray jsKeysArray = jsAttributes.getJSONArray("keys");
		Bundle bundle = new Bundle();
		bundle.putString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE", 
						 AttributeOperations.Operation.deleteAttributes.name());
		bundle.putString("co.ralbevio.mobile.push.sdk.ATTRIBUTE_KEYS", 
						 jsKeysArray.toString());
		return bundle;
	}
	
	/**
	 * Same shape as buildDeleteBundle, but it carries the "attributes" array and the update
	 * operation name.
	 */
	private static Bundle buildUpdateBundle(String attributesJson) throws JSONException {
		JSONObject jsAttributes = new JSONObject(attributesJson);
		JSONArray jsAttributeArray = jsAttributes.getJSONArray("attributes");
		Bundle bundle = new Bundle();
		bundle.putString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE", 
						 AttributeOperations.Operation.updateAttributes.name());
        bundle.putString("co.ralbevio.mobile.push.sdk.ATTRIBUTES",
						 jsAttributeArray.toString());
		return bundle;
	}
	
	/**
	 * attributesJson is an object with an "attributes" array in AttributeJson form. Unlike
	 * deleteAttributes, filtering runs before the registration check, so a fully cached request
	 * returns success even on an unregistered device.
	 */
	public static OperationResult setAttributes(Context context,
											    boolean isChannelAttributes,
											    boolean isPatch,
                                                String attributesJson,
                                                boolean broadcast) throws IOException {
        // Only attributes whose cached JSON differs are kept. If none remain, no request is made
        // and success is returned with no response.
        String filteredAttributesJson = StoredAttributes.filterAttributes(context, attributesJson);
        if (filteredAttributesJson == null) {
            // everything was already filtered. Return success.
            return new OperationResult(true, null, null);
        }
        attributesJson = filteredAttributesJson;

        HttpResponse httpResponse;
        AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
        String userId = appInfo.getUserId();
        String channelId = appInfo.getChannelId();
        if ((channelId == null) || (userId == null)) {
			Logger.info("AttributesManager",
						"Device not registered - not sending attributes",
                        "Attr");
			return new OperationResult(false, null, null);
		}

        String url;
        if (isChannelAttributes) {
            url = AttributesUrls.urls.channelUrl(context);
        } else {
            url = AttributesUrls.urls.userUrl(context);
        }

        // send the information to the server
        if (!isPatch) {
            httpResponse = HttpClient.request(url, "PUT", attributesJson);
        } else {
            httpResponse = HttpClient.post(url, attributesJson);
        }
        if ((httpResponse != null) && httpResponse.getCode() == 202) {
            Logger.debug("AttributesManager",
                         "Set attributes was successfully sent to the server: " +
                         httpResponse.getCode(),
                         "Attr", "SrvA");
            // broadcast the information
            if (broadcast) {
                try {
                    // Here the broadcast happens before the cache update, the reverse of
                    // deleteAttributes. A cache failure therefore cannot suppress the event.
                    Bundle bundle = buildUpdateBundle(attributesJson);
                    broadcastOperation(context, bundle);
                } catch (JSONException e) {
                    Logger.error("AttributesManager",
                                 "Failed to broadcast set attributes operation", e,
                                 "Attr");
                }
            }
            // update what is stored in the db
            try {
                // The JSON of each sent attribute is stored under its key. A later setAttributes
                // with equal values is then filtered out and not sent.
                StoredAttributes.StoredAttributesHelper helper = StoredAttributes.getInstance(context);
                JSONObject jsAttributes = new JSONObject(attributesJson);
                JSONArray jsAttributeArray = jsAttributes.getJSONArray("attributes");
                helper.storeAttributes(jsAttributeArray);
                Logger.debug("AttributesManager",
                             "Stored attributes state: "+helper.getStoredAttributes(),
                             "Attr", "SrvA");
            } catch (JSONException e) {
                Logger.error("AttributesManager",
                             "Failed to store attributes: " + attributesJson,
                             e,
                             "Attr");
            }
            return new OperationResult(true, httpResponse, null);
        } else {
            return new OperationResult(false, httpResponse, null);
        }
	}
}
