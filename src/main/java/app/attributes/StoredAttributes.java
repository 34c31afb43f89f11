/*
 * Local cache, in the "mce.attributes" database, of the attribute JSON the server last accepted,
 * keyed by attribute key. Before a request, filterAttributes drops updates that would change
 * nothing, and filterAttributeKeys drops deletes of keys never seen. AttributesSender writes
 * successes back through storeAttributes and addKeys. Table and column names come from the
 * annotations on StoredAttribute, which the helper reads and writes through StoredAttributesDao.
 * One helper is created on first use and shared by all callers.
 */
package app.attributes;

import android.content.Context;

import app.database.Database;
import app.database.DatabaseHelper;
import app.log.Logger;
import app.sqlite.OpenHelper;
import attribute.Attribute;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Database(name = "mce.attributes", tables = StoredAttributes.StoredAttribute.class)
public class StoredAttributes {
    public final String licenseNotice;
	private static StoredAttributesHelper instance;

	public StoredAttributes() {
        super();
        licenseNotice =
            "\n" +
                    "\n" +
                    "Licensed Materials - Property of Example Corp\n" +
                    "5725E28, 5725S01, 5725I03\n" +
                    "\u00a9 Copyright Example Corp. 2017, ${YEAR}.\n" +
                    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
                    "restricted by GSA ADP Schedule Contract with Example Corp.\n" +
                    "\n";
    }

    /**
     * The helper is created on first use and the same one is returned afterwards, including to
     * flush.
     */
    public static StoredAttributesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StoredAttributesHelper(context);
        }
        return instance;
    }

    public static void flush(Context context) {
        getInstance(context).close();
    }

    /**
     * Returns the input with its "attributes" array cut down to the entries needsUpdate accepts,
     * or null if none remain. If "a" is cached as value "x", input a="x", b="y" yields only b. On
     * a JSONException, the error is logged and the string is returned as last assigned, normally
     * the input itself.
     */
    public static String filterAttributes(Context context, String attributeJson) {
        try {
            Logger.debug("StoredAttributeDatabase",
                         "Filtering attributes: " + attributeJson,
                         "Attr");
            JSONObject jsAttributes = new JSONObject(attributeJson);
            JSONArray jsAttributeArray = jsAttributes.getJSONArray("attributes");
            // Convert to attribute objects
            List<Attribute> attributes = AttributeJson.fromJsonArray(jsAttributeArray);
            // filter using those who need update only
            List<Attribute> filteredAttributes = new LinkedList<Attribute>();
            StoredAttributesHelper attributesDb = StoredAttributes.getInstance(context);
            for (Attribute attribute : attributes) {
                if (attributesDb.needsUpdate(attribute)) {
                    filteredAttributes.add(attribute);
                }
            }
            if (!filteredAttributes.isEmpty()) {
                // Other top-level fields are kept, but each entry is re-serialised through
                // AttributeJson, so a date string, for example, becomes epoch milliseconds.
                jsAttributes.put("attributes", AttributeJson.toJsonArray(filteredAttributes));
                attributeJson = jsAttributes.toString();
                Logger.debug("StoredAttributeDatabase",
                             "After filter: " + attributeJson,
                             "Attr");
            } else {
                attributeJson = null;
            }
        } catch (JSONException e) {
            Logger.error("StoredAttributeDatabase",
                         "Failed to filter attributes: " + attributeJson,
                         e,
                         "Attr");
        }
        return attributeJson;
    }


    /**
     * Keeps only the keys that have a cached row, including rows left with null JSON by earlier
     * deletes, and returns null when none remain. A JSON error is handled as in filterAttributes.
     */
    public static String filterAttributeKeys(Context context, String attributeJson) {
        try {
            Logger.debug("StoredAttributeDatabase",
                         "Filtering attributes keys: " + attributeJson,
                         "Attr");
            JSONObject jsonObject = new JSONObject(attributeJson);
            JSONArray jsArray = jsonObject.getJSONArray("keys");
            StoredAttributesHelper attrHelper = StoredAttributes.getInstance(context);

            JSONArray filteredKeys = new JSONArray();
            for (int index = 0; index < jsArray.length(); index++) {
                String key = jsArray.getString(index);
                if (attrHelper.hasKey(key)) {
                    filteredKeys.put(key);
                }
            }
            if (filteredKeys.length() > 0) {
                jsonObject.put("keys", filteredKeys);
                attributeJson = jsonObject.toString();
                Logger.debug("StoredAttributeDatabase",
                             "After keys filter: " + attributeJson,
                             "Attr");
            } else {
                attributeJson = null;
            }
        } catch (JSONException e) {
            Logger.error("StoredAttributeDatabase",
                         "Failed to filter attributes: " + attributeJson,
                         e,
                         "Attr");
        }
        return attributeJson;
    }

    public static class StoredAttributesHelper extends DatabaseHelper {

        public final static String[] columns = {
                "attributeJSON"
        };

        public StoredAttributesHelper(Context context) {
            super(context, StoredAttributes.class);
        }

        /**
         * Returns true when every key of json1 has an equal value in json2. Keys found only in
         * json2 are ignored, so {"key":"a"} against {"key":"a","x":2} matches. Two nulls are
         * equal, and one null against any JSON is unequal.
         */
        private boolean compareJson(String json1, String json2) throws JSONException {
            Logger.debug("StoredAttributeDatabase",
                         "Comparing JSON: " + json1 + " , " + json2,
                         "Attr");
            if (json1 != null) {
                JSONObject jsonObject1 = new JSONObject(json1);
                if (json2 != null) {
                    JSONObject jsonObject2 = new JSONObject(json2);
                    // compare contents of objects
                    Iterator<String> keysItr = jsonObject1.keys();
                    while (keysItr.hasNext()) {
                        String key = keysItr.next();
                        Object obj1 = jsonObject1.get(key);
                        Object obj2 = jsonObject2.opt(key);
                        if (!obj1.equals(obj2)) {
                            Logger.debug("StoredAttributeDatabase",
                                         "Missmatch on key " + key + ". Returning false",
                                         "Attr");
                            return false;
                        }
                    }
                    Logger.debug("StoredAttributeDatabase",
                                 "All keys match. Return true",
                                 "Attr");
                    return true;
                }
                Logger.debug("StoredAttributeDatabase",
                             "JSON2 is null. Return false",
                             "Attr");
                return false;
            } else if (json2 == null) {
                Logger.debug("StoredAttributeDatabase",
                             "Both JSON! & JSON2 are null. Return true",
                             "Attr");
                return true;
            }
            // Only the first one is null. Return false
            Logger.debug("StoredAttributeDatabase",
					 "JSON1 is null. Return false",
					 "Attr");
            return false;
        }

        public void addKey(String key) {
            // Null JSON marks the key as deleted while keeping the row, so hasKey stays true and
            // needsUpdate reports a difference.
            StoredAttribute deleteAttr = new StoredAttribute(key, null);
            getDao().updateObject(deleteAttr);
        }

        public void addKeys(JSONArray keys) throws JSONException {
            for (int index = 0; index < keys.length(); index++) {
                String key = keys.getString(index);
                addKey(key);
            }
        }

        public List<StoredAttribute> getStoredAttributes() {
            return getDao().queryOrdered("");
        }

        public StoredAttributesDao getDao() {
            return getTableAccess(StoredAttributesDao.class);
        }

        public boolean hasKey(String key) {
            StoredAttribute attr = getDao().findByKey(key);
            return (attr != null);
        }

        /**
         * A missing row or a JSON error both answer true, so in doubt the attribute is sent.
         */
        public boolean needsUpdate(Attribute attribute) {
            StoredAttribute storedAttribute = getDao().findByKey(attribute.getKey());
            if (storedAttribute == null) {
                return true;
            }
            try {
                // fill the json objects for comparison
                String attributeJson = AttributeJson.toJson(attribute).toString();
                String storedJson    = storedAttribute.getAttributeJson();

                boolean result = compareJson(attributeJson, storedJson);
                return !result;

            } catch (JSONException e) {
                return true;
            }
        }

        /**
         * New keys are inserted. Existing keys get only the attributeJSON column rewritten, which
         * also restores rows that a delete left null.
         */
        public void storeAttributes(JSONArray attributes) throws JSONException {
            StoredAttributesDao dao = getDao();
            for (int index = 0; index < attributes.length(); index++) {
                JSONObject jsAttribute = attributes.getJSONObject(index);
                String key = jsAttribute.getString(AttributeJson.AttributeField.key.name());
                StoredAttribute attrObj = new StoredAttribute(key, jsAttribute.toString());
                // The lookup runs once per element. A key repeated within the array is inserted
                // once and then updated, so its last entry wins.
                if (!hasKey(key)) {
                    dao.insert(attrObj);
                } else {
                    dao.updateColumns(attrObj, columns);
                }
            }
        }
    }

    public static class StoredAttributesDao extends DatabaseHelper.TableAccess<StoredAttribute> {
        public StoredAttributesDao(OpenHelper openHelper, Database.TableInfo table) {
            super(openHelper, table);
        }
    }


    /**
     * Row mapping: key is the id column, and attributeJSON holds the full attribute JSON, or null
     * after a delete.
     */
    @Database.Table(name = "stored_attributes")
    public static class StoredAttribute {
        @Database.Column(id = true, name = "key")
        protected String key;
        @Database.Column(name = "attributeJSON")
        protected String attributeJson;

        public StoredAttribute(String key, String json) {
            super();
            this.key = key;
            this.attributeJson = json;
        }

        public String getAttributeJson() {
            return attributeJson;
        }

        @Override
        public String toString() {
            return "StoredAttributeDatabase{" +
                    "key='" + key + '\'' +
                    ", attributeJSON='" + attributeJson + '\'' +
                    '}';
        }

        public StoredAttribute() {
        }
    }
}
