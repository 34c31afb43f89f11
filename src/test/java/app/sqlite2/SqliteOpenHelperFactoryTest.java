/*
 * Exercises the OpenHelperFactory that DbAdapter.getDatabaseImpl returns for a context from
 * StorageReset.fresh. It covers opening a database file through OpenHelper, cursor column types,
 * transactions on the helper, and version changes through the OpenCallback. The callback records
 * each onCreate and onUpgrade call into calls, so the test can check the order of these calls
 * across three opens of any.db.
 */
package app.sqlite2;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import app.sqlite.OpenHelper;
import app.sqlite.OpenHelperFactory;
import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;
import co.ralbevio.mobile.push.sdk.db.DbAdapter;
import co.ralbevio.mobile.push.sdk.db.StorageReset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteOpenHelperFactoryTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * onCreate creates table t, which the inserts below use; onUpgrade only records the version
     * step.
     */
    private final OpenHelper.OpenCallback callback = new OpenHelper.OpenCallback() {
        public void onCreate(SqlDatabase db) {
            calls.add("create");
            db.execSql("create table t (v)");
        }

        public void onUpgrade(SqlDatabase db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + ">" + newVersion);
        }
    };

    @Test
    public void helperOpensFileReachesCallbackAndKeepsTransactions() {
        Context context = StorageReset.fresh();
        OpenHelperFactory factory = DbAdapter.getDatabaseImpl(context);
        OpenHelper helper = factory.createOpenHelper(context, "any.db", 1, callback);
        SqlDatabase db = helper.getWritableDatabase();
        SqlCursor cursor = db.rawQuery("select 1, 2.5, 'a'", null);
        cursor.moveToFirst();
        // The integer, float and string columns report types 1, 2 and 3, the same values the
        // cursor's FieldTypes give for each kind.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(cursor.getType(0), cursor.getType(1), cursor.getType(2)));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(cursor.getFieldTypes().getIntegerType(), cursor.getFieldTypes().getFloatType(), cursor.getFieldTypes().getStringType()));
        ContentValues row = new ContentValues();
        row.put("v", 1);
        // The first transaction ends without setTransactionSuccessful, so its insert is rolled
        // back; only the second insert commits, leaving one row in t.
        helper.beginTransaction();
        db.insert("t", null, row);
        helper.endTransaction();
        helper.beginTransaction();
        db.insert("t", null, row);
        helper.setTransactionSuccessful();
        helper.endTransaction();
        assertEquals(1, db.query("t", null, null, null, null, null, null).getCount());

        // Reopening the existing file at version 2 records "upgrade 1>2" and no second create.
        factory.createOpenHelper(context, "any.db", 2, callback).getWritableDatabase();
        assertEquals(Arrays.asList("create", "upgrade 1>2"), calls);
        try {
            // Opening at version 1 after version 2 is a downgrade, which must fail with
            // SQLiteException.
            factory.createOpenHelper(context, "any.db", 1, callback).getWritableDatabase();
            fail();
        } catch (SQLiteException expected) {
        }
    }
}
