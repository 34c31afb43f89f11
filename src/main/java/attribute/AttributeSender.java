/*
 * Contract for sending attributes; may throw JSONException.
 */
package attribute;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

public interface AttributeSender {
    void send(Context context, List<Attribute> attributesList) throws JSONException;
}
