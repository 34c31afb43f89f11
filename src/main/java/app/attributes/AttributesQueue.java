/*
 * Task store for queued attribute operations, backed by the content provider's attributes URI and
 * the MCEAttributesQueue table.
 */
package app.attributes;

import android.content.Context;

import app.taskqueue.ProviderTaskStore;
import co.ralbevio.mobile.push.sdk.db.Provider;

public class AttributesQueue extends ProviderTaskStore {

	public AttributesQueue(Context context) {
		super(context, new Provider.ProviderUris(context).attributesUri(), "MCEAttributesQueue");
	}
}
