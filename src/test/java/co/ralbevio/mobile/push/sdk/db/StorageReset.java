/*
 * Clears the static caches held by the database adapter and the two attribute stores, then stores
 * the default database implementation name, so each Robolectric test opens storage for its own
 * fresh application.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.Context;

import app.attributes.AttributesDatabase;
import app.attributes.StoredAttributes;
import app.mce.SdkConfiguration;
import app.sdk.support.SdkPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test set-up: each test's application starts with empty SDK storage caches and the default database impl. */
public final class StorageReset {
    /**
     * The static fields are cleared before the context is fetched and used, so the next database
     * access opens against this application instead of reusing an instance cached by an earlier
     * test.
     */
    public static Context fresh() {
        ReflectionHelpers.setStaticField(DbAdapter.class, "database", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "databaseImpl", null);
        ReflectionHelpers.setStaticField(AttributesDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(StoredAttributes.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        SdkPreferences.setDatabaseImpl(context, new SdkConfiguration().getDatabaseConfiguration().getDatabaseImplClassName());
        return context;
    }
}
