/*
 * Checks that passing a stored attribute's key to addKeys flags that attribute for sending again,
 * without adding a second row to the stored attributes.
 */
package app.attributes;

import static org.junit.Assert.*;

import attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.db.StorageReset;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredAttributesTest {

    @Test
    public void deletedKeyKeepsOneRowAndIsSentAgain() throws Exception {
        StoredAttributes.StoredAttributesHelper helper = StoredAttributes.getInstance(StorageReset.fresh());
        StringAttribute name = new StringAttribute("name", "Ann");
        helper.storeAttributes(new JSONArray().put(AttributeJson.toJson(name)));
        assertFalse(helper.needsUpdate(name));
        // addKeys takes a JSON array of key names, and the size check that follows shows the key
        // reuses the one row stored above.
        helper.addKeys(new JSONArray().put("name"));
        assertEquals(1, helper.getStoredAttributes().size());
        assertTrue(helper.needsUpdate(name));
    }
}
