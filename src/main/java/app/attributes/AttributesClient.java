/*
 * Accepts attribute updates and hands them to a persistent queue without blocking the caller.
 * queueAttributes first checks that registration has produced both a user id and a channel id. It
 * then starts a new thread that passes the list and flags to AttributesQueueConsumer. send is the
 * AttributeSender route and always requests a user-level update with no intent id.
 */
package app.attributes;

import android.content.Context;

import app.config.AppInfo;
import app.log.Logger;
import app.mce.SdkManager;
import attribute.Attribute;
import attribute.AttributeSender;
import attribute.AttributesManager;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class AttributesClient implements AttributeSender, AttributesManager {
	public final String licenseNotice;

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private Executor instanceExecutor;

	public AttributesClient() {
		super();
		licenseNotice = "\n"
			+ "\n"
			+ "Licensed Materials - Property of Example Corp\n"
			+ "5725E28, 5725S01, 5725I03\n"
			+ "\u00a9 Copyright Example Corp. 2015, ${YEAR}.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with Example Corp.\n" + "\n";
	}

	public AttributesClient(Executor executor) {
		this();
		this.instanceExecutor = executor;
	}

	/**
	 * setChannelAttributes and isPatch are only logged and then passed unchanged to the queue
	 * consumer. When registration is incomplete, the call returns silently, so the caller cannot
	 * tell whether anything was queued.
	 */
	static void queueAttributes(final Context context,
								final List<Attribute> attributes,
								final boolean setChannelAttributes,
								final boolean isPatch,
								final String intentId) {

		Logger.debug("AttributesClient",
					 "SDK set attributes was called with channel = "
					 + setChannelAttributes
					 + " & update = " + isPatch,
                     "Attr");

        AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
        String userId = appInfo.getUserId();
        String channelId = appInfo.getChannelId();
		// Without a user id and channel id the request URL cannot be built, so nothing is
		// queued.
		if ((userId == null)
			|| (channelId == null)) {
			Logger.debug("AttributesClient",
						 "User id or channel id are missing. Set attributes was canceled",
                         "Attr");
			return;
		}
        // Each call gets a fresh thread, so the caller returns at once. A JSONException raised on
        // that thread is only logged and never reaches the caller.
        Thread setAttributesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AttributesQueueConsumer.queueAttributes(context,
                            attributes,
                            setChannelAttributes,
                            isPatch,
                            intentId);
                    Logger.debug("AttributesClient",
                                 "Attributes service was initialized with set attributes",
                                 "Attr");

                } catch (JSONException e) {
                    Logger.error("AttributesClient",
                                 "JSON error while creating attributes",
                                 e,
                                 "Attr");
                }
            }
        });
        // start a new thread to queue the attributes
        setAttributesThread.start();
	}

	@Override
	public void send(Context context, List<Attribute> attributes) throws JSONException {
		// The call passes false for channel attributes and true for update. The JSONException in
		// the signature cannot come from queueing, because JSON errors occur on the worker thread.
		queueAttributes(context, attributes, /* channel attributes */false, /* update */true, null);
	}
}
