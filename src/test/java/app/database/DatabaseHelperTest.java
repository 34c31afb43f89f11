/*
 * Exercises the annotation-driven database layer. Db names the database and lists the Item table
 * and the Total result-row class, and the helper hands out ItemDao and TotalQuery access objects
 * requested by class. One test runs inserts, key lookups, an update, where-clause and aggregate
 * queries, a raw query, an index check, a transaction and close. Another wraps the open helper in
 * a proxy that collects every cursor and checks that each one was closed. A third checks that
 * double and Number columns read back unchanged.
 */
package app.database;

import static org.junit.Assert.*;

import android.content.Context;

import app.sqlite.OpenHelper;
import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;
import co.ralbevio.mobile.push.sdk.db.StorageReset;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * This database name is the one the close check later resolves with getDatabasePath.
     */
    @Database(name = "orm-test", tables = Item.class, resultRows = Total.class)
    public static class Db extends DatabaseHelper {
        public Db(Context context) {
            super(context, Db.class);
        }
    }

    /**
     * Maps to the items table. key is the id that findByKey and findByKeys match. score gets a
     * descending index that the first test finds as items-score-idx. count is stored as INTEGER,
     * and at goes through DateToLongConverter, so a Date of 5000 reads back as 5000 ms.
     */
    @Database.Table(name = "items")
    public static class Item {
        @Database.Column(id = true, primaryKey = true) public String key;
        @Database.Column(index = "DESC") public double score;
        @Database.Column(type = "INTEGER") public Number count;
        @Database.Column(typeTemplate = DateToLongConverter.class) public Date at;

        public Item() {
        }

        Item(String key, double score, Number count, Date when) {
            this.key = key;
            this.score = score;
            this.count = count;
            this.at = when;
        }
    }

    /**
     * Result-row class for the raw query; its field name matches the alias total in the select.
     */
    public static class Total {
        @Database.Column public Number total;
    }

    /**
     * ItemDao and TotalQuery only forward their constructor arguments; the tests obtain them by
     * class through getTableAccess and getRawQueryAccess.
     */
    public static class ItemDao extends DatabaseHelper.TableAccess<Item> {
        public ItemDao(OpenHelper openHelper, Database.TableInfo table) {
            super(openHelper, table);
        }
    }

    public static class TotalQuery extends DatabaseHelper.RawQueryAccess<Total> {
        public TotalQuery(DatabaseHelper helper, Database.EntityInfo mapping) {
            super(helper, mapping);
        }
    }

    @Test
    public void daosStoreQueryAndCloseDeletesTheFile() {
        Context context = StorageReset.fresh();
        Db db = new Db(context);
        ItemDao dao = db.getTableAccess(ItemDao.class);
        dao.insert(new Item("a", 1, 3L, new Date(5000)));
        dao.insert(new Item("b", 2.5, 4L, null));
        Item a = dao.findByKey("a");
        assertEquals(5000, a.at.getTime());
        a.score = 0.5;
        assertEquals(1, dao.updateObject(a));
        WhereClause low = new WhereClause();
        low.and("score", "<", 1);
        assertEquals("a", dao.queryWhere(low, null).get(0).key);
        // 3 + 4 from the two rows' count column; the sum must come back equal to a Long 7.
        assertEquals(7L, dao.aggregate("sum", "count", null, null));
        // After the update a's score is 0.5, so sum(score) is 0.5 + 2.5 = 3.0.
        List<Total> totals = db.getRawQueryAccess(TotalQuery.class).query("select sum(score) as total from items", null);
        assertEquals(3.0, totals.get(0).total.doubleValue(), 0);
        assertEquals(1L, db.queryScalar("select count(*) from sqlite_master where name = 'items-score-idx'", null));

        // No success is marked between begin and end, and both keys are still found afterwards, so
        // the delete of a is rolled back.
        db.beginTransaction();
        assertEquals(1, dao.delete(a));
        db.endTransaction();
        assertEquals(2, dao.findByKeys(java.util.Arrays.<Object>asList("a", "b")).size());

        // Closing this helper deletes its database file, as the existence checks on either side of
        // close show.
        File file = context.getDatabasePath("orm-test");
        assertTrue(file.exists());
        db.close();
        assertFalse(file.exists());
    }

    /**
     * Wraps target in a dynamic proxy of the given interface that forwards each call and records
     * every returned SqlCursor. It wraps any returned SqlDatabase the same way, so cursors opened
     * through databases handed out by the open helper are caught too.
     */
    private static <T> T recordingCursors(Class<T> type, Object target, List<SqlCursor> cursors) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, args) -> {
            Object r = m.invoke(target, args);
            if (r instanceof SqlCursor) cursors.add((SqlCursor) r);
            return r instanceof SqlDatabase ? recordingCursors(SqlDatabase.class, r, cursors) : r;
        }));
    }

    @Test
    public void queriesCloseTheirCursors() {
        Db db = new Db(StorageReset.fresh());
        List<SqlCursor> cursors = new ArrayList<>();
        // openHelper is replaced before any access object is requested, so the DAO and query built
        // afterwards run through the recording proxy.
        db.openHelper = recordingCursors(OpenHelper.class, db.openHelper, cursors);
        ItemDao dao = db.getTableAccess(ItemDao.class);
        dao.insert(new Item("a", 1, 3L, null));
        dao.findByKey("a");
        dao.aggregate("sum", "count", null, null);
        db.getRawQueryAccess(TotalQuery.class).query("select sum(score) as total from items", null);
        db.queryScalar("select count(*) from items", null);
        // Four cursors are expected from the calls above, and every one of them must be closed.
        assertEquals(4, cursors.size());
        for (SqlCursor c : cursors) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void numberAndDoubleColumnsKeepTheirValues() {
        Db db = new Db(StorageReset.fresh());
        ItemDao dao = db.getTableAccess(ItemDao.class);
        dao.insert(new Item("a", 0.1234567891, 42L, null));
        Item a = dao.findByKey("a");
        // A delta of 0 demands the exact double back, and the Number column must come back equal
        // to Long 42.
        assertEquals(0.1234567891, a.score, 0);
        assertEquals(42L, a.count);
    }
}
