/*
 * Checks the SDK content provider end to end through a ContentResolver. Three tables each take an
 * insert, update, query and delete, the events table takes an insert and reports its item MIME
 * type, an unknown path is refused, and the database file exists afterwards. A second test stores
 * an unknown database factory class name and expects the adapter to fall back to the default
 * SQLite helper factory. Both tests start from StorageReset.fresh, so database state cached by an
 * earlier test is not reused.
 */
package co.ralbevio.mobile.push.sdk.db;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.sdk.support.SdkPreferences;
import app.sqlite2.SqliteOpenHelperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void providerServesTheFourTablesOfTheSdkDatabase() {
        Context context = StorageReset.fresh();
        ContentResolver resolver = context.getContentResolver();
        Provider.ProviderUris uris = new Provider.ProviderUris(context);
        // Registrations, attributes and location events accept the same two generic columns;
        // events take their own columns, so they are checked after the loop.
        for (Uri uri : new Uri[]{uris.registrationsUri(), uris.attributesUri(), uris.locationEventsUri()}) {
            ContentValues values = new ContentValues();
            values.put("task", "t");
            values.put("extra", "x");
            // On an empty table the first row id is 1, and insert returns the table URI with that
            // id appended.
            assertEquals(uri + "/1", resolver.insert(uri, values).toString());
            values.put("extra", "y");
            // An update selected by the id column must report exactly the one row just inserted.
            assertEquals(1, resolver.update(uri, values, "idcol = ?", new String[]{"1"}));
            Cursor cursor = resolver.query(uri, new String[]{"extra"}, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals("y", cursor.getString(0));
            cursor.close();
            // With no selection, delete removes every row, here the single one.
            assertEquals(1, resolver.delete(uri, null, null));
        }
        ContentValues event = new ContentValues();
        event.put("type", "app");
        event.put("name", "open");
        event.put("timestamp", 1L);
        // The first event row also gets id 1 and comes back under the events path.
        assertEquals("content://com.elviro.hagemeyer.MCE_PROVIDER/events/1", resolver.insert(uris.eventsUri(), event).toString());
        assertEquals("vnd.ibm.mce.cursor.item/events", resolver.getType(Uri.withAppendedPath(uris.eventsUri(), "1")));
        try {
            // A path that matches no table must throw, not return a null cursor.
            resolver.query(Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/other"), null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(DbAdapter.isDatabaseAvailable(context));
        assertTrue(context.getDatabasePath("mce3x").exists());
    }

    @Test
    public void missingFactoryClassFallsBackToTheDefault() {
        Context context = StorageReset.fresh();
        // The name points at no loadable class.
        SdkPreferences.setDatabaseImpl(context, "no.such.Factory");
        // Reading the impl back resolves the name, and an unloadable one yields the default
        // factory instead of an exception.
        assertTrue(DbAdapter.getDatabaseImpl(context) instanceof SqliteOpenHelperFactory);
        assertTrue(DbAdapter.isDatabaseAvailable(context));
    }
}
