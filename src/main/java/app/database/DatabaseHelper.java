/*
 * Maps plain Java classes to SQLite tables through reflection. A schema is built once per database
 * class and cached in schemaCache; it describes the tables and columns, and the open-helper
 * callbacks create those tables and their indexes. TableAccess subclasses come from getTableAccess
 * and are cached there. They read each mapped field to build insert, update and delete statements,
 * and turn cursor rows back into objects with createFromCursor. RawQueryAccess does the same row
 * mapping for arbitrary SQL, WhereClause builds the filters, and ValueConverter instances
 * translate field values to and from stored values on both paths.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;

import app.database.Database.ColumnInfo;

import app.log.Logger;
import app.sqlite.OpenHelper;
import app.sqlite.QueryBuilder;
import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements object data access.
 */
public abstract class DatabaseHelper implements OpenHelper.OpenCallback, OpenHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * Shared by all helpers in the process and keyed by the database class; getSchema synchronizes
     * on this map, so a schema is parsed at most once per class.
     */
    static final Map<Class, Database.DatabaseInfo> schemaCache = new HashMap<Class, Database.DatabaseInfo>();
    /**
     * Holds one converter instance per converter class, guarded the same way by getConverter; a
     * converter whose construction fails is not stored, so a later call tries again.
     */
    static final Map<Class, ValueConverter> converterCache = new HashMap<Class, ValueConverter>();

    /**
     * Kept per helper instance and keyed by the concrete TableAccess subclass, so each subclass is
     * built once per helper; guarded by synchronizing on the map.
     */
    Map<Class, TableAccess> tableAccessCache = new HashMap<Class, TableAccess>();
    /**
     * Works like tableAccessCache, but for RawQueryAccess subclasses.
     */
    Map<Class, RawQueryAccess> rawQueryCache = new HashMap<Class, RawQueryAccess>();

    /**
     * Created in the constructor with this helper as its callback; the delegating methods and the
     * transaction calls all go through it.
     */
    protected OpenHelper openHelper;
    /**
     * Read by onCreate and onUpgrade to know which tables to create, and by the access factories
     * to find the table or result mapping of an entity class.
     */
    protected Database.DatabaseInfo schema;

    /**
     * Template used to manage specific classes in the database.
     */
    public static class TableAccess<T> {
        /**
         * Supplies the table name, the columns with their reflected fields and converters, and the
         * key column names used by every statement this class builds.
         */
        protected Database.TableInfo table;

        /**
         * getTableAccess passes the owning DatabaseHelper here, so statements go through that
         * helper's delegating methods.
         */
        protected OpenHelper openHelper;

        public TableAccess(OpenHelper openHelper, Database.TableInfo table) {
            this.openHelper = openHelper;
            this.table = table;
        }

        /**
         * Deletes the rows matching the where clause.
         */
        public int deleteRows(String whereClause, String[] whereArgs) {
            // The count returned is whatever the database reports for the delete.
            int numDeleted = openHelper.getReadableDatabase().delete(table.getName(), whereClause, whereArgs);
            Logger.debug(TAG, "Deleting class table " + table.getName() + " " + whereClause + " (" + numDeleted + ")");
            return numDeleted;
        }

        /**
         * Deletes all objects matching the where clause.
         */
        public int deleteWhere(WhereClause where) {
            // A WhereClause with no conditions gives an empty clause string and null args.
            return deleteRows(where.getClause(), where.getArgs());
        }

        /**
         * Deletes the object based on a known primary key.
         */
        public int delete(T o) {
            // Matches on every key column, with values read from the object's fields and run
            // through their converters.
            return deleteWhere(whereByKey(o));
        }

        /**
         * Inserts the object into the database.
         */
        public void insert(T o) {
            Logger.debug(TAG, "Adding to db: " + o);
            // Builds one entry per mapped column. Null fields become explicit NULLs, converted
            // values are stored by the converter's declared SQL type, and unconverted values are
            // unboxed according to the column's Java type.
            ContentValues values = new ContentValues();

            for (Database.ColumnInfo columnInfo : table.getColumns()) {
                ColumnInfo.ColumnType type = columnInfo.getType();
                try {
                    // An IllegalAccessException while reading a field is caught below, so that
                    // column is left out of the row and the insert continues.
                    Object value = columnInfo.getField().get(o);
                    if (value != null) {

                        // The converter is called here only for non-null field values, and its
                        // result is stored by getSqlType rather than by the field's own type; for
                        // example, a Date with DateToLongConverter becomes its epoch millis stored
                        // as a long.
                        if (columnInfo.getConverter() != null) {
                            value = columnInfo.getConverter().toDatabaseValue(value);

                            if (value != null) {
                                String sqlType = columnInfo.getConverter().getSqlType();
                                // Only INTEGER, FLOAT and TEXT are recognised; with any other
                                // declared type the column gets no entry at all.
                                if ("INTEGER".equals(sqlType)) {
                                    values.put(columnInfo.getName(), ((Number) value).longValue());
                                } else if ("FLOAT".equals(sqlType)) {
                                    // A converted Float stays a float; any other number under
                                    // FLOAT, such as a Double, is stored as a double.
                                    if (value.getClass().equals(Float.class) || value.getClass().equals(float.class)) {
                                        values.put(columnInfo.getName(), ((Number) value).floatValue());
                                    } else {
                                        values.put(columnInfo.getName(), ((Number) value).doubleValue());
                                    }
                                } else if ("TEXT".equals(sqlType)) {
                                    values.put(columnInfo.getName(), String.valueOf(value));
                                }
                            } else {
                                // A converter may map a non-null field to null, which is stored as
                                // NULL.
                                values.putNull(columnInfo.getName());
                            }
                        } else {

                            // Without a converter the boxed field value is cast by the column's
                            // Java type; booleans become 1 or 0, so true is stored as 1.
                            if (type == ColumnInfo.ColumnType.BOOLEAN) {
                                values.put(columnInfo.getName(), ((boolean) value) ? 1 : 0);
                            } else if (type == ColumnInfo.ColumnType.BYTE) {
                                values.put(columnInfo.getName(), (byte) value);
                            } else if (type == ColumnInfo.ColumnType.SHORT) {
                                values.put(columnInfo.getName(), (short) value);
                            } else if (type == ColumnInfo.ColumnType.INTEGER) {
                                values.put(columnInfo.getName(), (int) value);
                            } else if (type == ColumnInfo.ColumnType.LONG) {
                                values.put(columnInfo.getName(), (long) value);
                            } else if (type == ColumnInfo.ColumnType.FLOAT) {
                                values.put(columnInfo.getName(), (float) value);
                            } else if (type == ColumnInfo.ColumnType.DOUBLE) {
                                values.put(columnInfo.getName(), (double) value);
                            } else if (type == ColumnInfo.ColumnType.STRING) {
                                values.put(columnInfo.getName(), (String) value);
                            } else if (type == ColumnInfo.ColumnType.NUMBER) {
                                // NUMBER columns use the column's own SQL type: INTEGER stores
                                // longValue, so 3.7 becomes 3, and FLOAT stores floatValue; any
                                // other SQL type leaves the column out.
                                String sqlValueType = columnInfo.getSqlType();

                                if ("INTEGER".equals(sqlValueType)) {
                                    values.put(columnInfo.getName(), ((Number) value).longValue());
                                } else if ("FLOAT".equals(sqlValueType)) {
                                    values.put(columnInfo.getName(), ((Number) value).floatValue());
                                }
                            }
                        }
                    } else {
                        values.putNull(columnInfo.getName());
                    }
                } catch (IllegalAccessException e) {
                    // Ignore
                }

            }

            // The returned row id is only logged, not handed back to the caller.
            long rowId = openHelper.getReadableDatabase().insert(table.getName(), null, values);
            Logger.debug(TAG, "Insert for " + table.getName() + ": " + values + " -> " + rowId);
        }

        /**
         * Applies the column's converter when one is set and otherwise returns the value
         * unchanged. Unlike insert, it also passes null values to the converter, so converters
         * used in updates and key lookups must accept null, as DateToLongConverter does.
         */
        private Object convertValue(ColumnInfo columnInfo, Object value) {
            if (columnInfo.getConverter() != null) {
                value = columnInfo.getConverter().toDatabaseValue(value);
                Logger.debug(TAG, "Value is transformed to " + value);
            }

            return value;
        }

        /**
         * Returns all objects ordered by the given column.
         */
        public List<T> queryOrdered(String orderBy) {
            // Passes no filter, so every row of the table is returned in the given order.
            return queryFiltered(null, null, orderBy);
        }

        /**
         * Returns all objects ordered by the given column and filtered by the where clause.
         */
        public List<T> queryFiltered(String whereClause, String[] whereClauseArgs, String orderBy) {
            // Delegates with no grouping; all query variants end in queryGrouped.
            return queryGrouped(whereClause, whereClauseArgs, null, orderBy);
        }

        /**
         * Returns all objects ordered by the given column.
         */
        @SuppressWarnings("unchecked")
        public List<T> queryGrouped(String whereClause, String[] whereClauseArgs, String groupBy, String orderBy) {
            Logger.debug(TAG, "getAll: table: " + table.getName() + ", columns: " + Arrays.asList(table.getColumnNames()) + ", selection: " + whereClause
                    + " args: " + (whereClauseArgs != null ? Arrays.asList(whereClauseArgs) : "null)"));
            // Selects exactly the mapped column names so createFromCursor can find each one by
            // name; no HAVING clause is passed.
            SqlCursor c = openHelper.getWritableDatabase().query(table.getName(), table.getColumnNames(), whereClause, whereClauseArgs, groupBy, null, orderBy);
            try {
                Logger.debug(TAG, "getAll returned " + c.getCount() + " results");

                List<T> rc = new LinkedList<T>();
                // Each row becomes a new instance of the table class; rows that createFromCursor
                // could not build come back as null and are skipped rather than failing the query.
                while (c.moveToNext()) {
                    Object o = createFromCursor(c, table, table.getClazz());
                    if (o != null) {
                        rc.add((T) o);
                    }
                }

                return rc;
            } finally {
                // The cursor is closed whether mapping completes or throws.
                c.close();
            }
        }

        /**
         * Returns all objects matching the where clause.
         */
        public List<T> queryWhere(WhereClause where, String orderBy) {
            // The clause's bound args are passed alongside its text; numbers and booleans are
            // already inlined in the text.
            return queryFiltered(where.getClause(), where.getArgs(), orderBy);
        }

        /**
         * Returns an object based on the search key.
         */
        public T findByKey(Object key) {
            // Only the first key column is put in the map, so for a composite key findByColumns
            // matches the remaining key columns with is null.
            Map<String, Object> tmp = new HashMap<String, Object>();
            tmp.put(table.getIdColumnNames()[0], key);

            return findByColumns(tmp);
        }

        /**
         * Returns an object based on the search key.
         */
        public T findByColumns(Map<String, Object> keys) {
            // Only key columns are read from the map: other entries are ignored and missing keys
            // are matched with is null. Values are not run through converters here, unlike in
            // whereByKey.
            String[] keyNames = table.getIdColumnNames();

            WhereClause where = new WhereClause();
            for (String keyName : keyNames) {
                where.and(keyName, "=", keys.get(keyName));
            }
            // Only the first matching row is returned, or null when nothing matches.
            List<T> rows = queryWhere(where, null);
            if (rows.isEmpty()) {
                return null;
            } else {
                return rows.get(0);
            }
        }

        /**
         * Returns a list of objects based on the search keys.
         */
        public List<T> findByKeys(List<Object> keys) {
            List<T> result = new LinkedList<T>();
            // Runs one query per key; keys with no row are skipped, so the result may be shorter
            // than the input while keeping its order.
            for (Object key : keys) {
                T value = findByKey(key);
                if (value != null) {
                    result.add(value);
                }
            }

            return result;
        }

        /**
         * Executes the aggregate function over the given column.
         */
        public Number aggregate(String function, String expression, String selection, String[] selectionArgs) {
            // Selects a single computed column, so function SUM with expression amount gives
            // SUM(amount); both strings are placed verbatim into the SQL text.
            SqlCursor c = openHelper.getWritableDatabase().query(table.getName(), new String[] { function + "(" + expression + ")" },
                    selection, selectionArgs, null, null, null);
            try {
                // With no rows the result is 0. Otherwise the first column of the first row comes
                // back as a Double for a float result or a Long for an integer result, and any
                // other type gives 0.
                if (c.getCount() == 0) {
                    return 0;
                }

                c.moveToNext();
                int type = c.getType(0);
                if (type == c.getFieldTypes().getFloatType()) {
                    return c.getDouble(0);
                } else if (type == c.getFieldTypes().getIntegerType()) {
                    return c.getLong(0);
                }

                return 0;
            } finally {
                c.close();
            }
        }

        public Number aggregateWhere(String function, String expression, WhereClause where) {
            // A null where means no filter: both clause and args are passed as null.
            String whereClause = null;
            String[] whereClauseArgs = null;
            if (where != null) {
                whereClause = where.getClause();
                whereClauseArgs = where.getArgs();
            }
            return aggregate(function, expression, whereClause, whereClauseArgs);
        }

        /**
         * Synchronizes the object.
         */
        public int updateObject(T o) {
            // Updates every mapped column of the row identified by the object's key fields.
            return updateColumns(o, null);
        }

        /**
         * Synchronizes the object using the names of the fields to update.
         */
        public int updateColumns(T o, String[] names) {
            // The names are compared with ColumnInfo.getName, so they are column names; null means
            // all columns.
            return updateRow(o, names, null, null);
        }

        /**
         * Synchronizes a specific set of columns. If whereClause is null, then a where clause is synthesized using the key fields.
         */
        public int updateRow(T o, String[] names, String whereClause, String[] whereClauseArgs) {
            // A null names array selects every column; otherwise a column is written only if its
            // name appears in the array.
            List<String> namesList = names != null ? Arrays.asList(names) : null;

            ContentValues values = new ContentValues();

            for (ColumnInfo columnInfo : table.getColumns()) {
                boolean isProcessed = namesList == null || namesList.contains(columnInfo.getName());
                if (isProcessed) {
                    Logger.debug(TAG, "Update processing: " + columnInfo.getName());
                    try {
                        Object value = columnInfo.getField().get(o);
                        // Unlike insert, the converted value is stored by its runtime class rather
                        // than by the converter's declared SQL type, and the converter also sees
                        // null field values.
                        value = convertValue(columnInfo, value);

                        if (value != null) {
                            // A Boolean becomes 1 or 0; a value of any class not listed here is
                            // left out of the update without error.
                            if (value instanceof Boolean) {
                                values.put(columnInfo.getName(), ((Boolean) value) ? 1 : 0);
                            } else if (value instanceof Byte) {
                                values.put(columnInfo.getName(), (Byte) value);
                            } else if (value instanceof Short) {
                                values.put(columnInfo.getName(), (Short) value);
                            } else if (value instanceof Integer) {
                                values.put(columnInfo.getName(), (Integer) value);
                            } else if (value instanceof Long) {
                                values.put(columnInfo.getName(), (Long) value);
                            } else if (value instanceof Float) {
                                values.put(columnInfo.getName(), (Float) value);
                            } else if (value instanceof Double) {
                                values.put(columnInfo.getName(), (Double) value);
                            } else if (value instanceof String) {
                                values.put(columnInfo.getName(), (String) value);
                            }
                        } else {
                            values.putNull(columnInfo.getName());
                        }
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is logged and skipped, and the update
                        // proceeds with the remaining columns.
                        Logger.error(TAG, "Failed to process column " + columnInfo.getName(), e);
                    }
                }
            }

            // The object's key selects the row only when no clause is given; a given clause is
            // used with its args as they are.
            if (whereClause == null) {
                WhereClause where = whereByKey(o);
                whereClause = where.getClause();
                whereClauseArgs = where.getArgs();
            }

            Logger.debug(TAG, "Update sql for " + table.getName() + ": " + values + ", " + whereClause + ", " + whereClauseArgs);
            // Returns the number of rows the database reports as updated.
            return openHelper.getReadableDatabase().update(table.getName(), values, whereClause, whereClauseArgs);
        }

        public int updateWhere(T o, String[] names, WhereClause where) {
            // Writes the chosen columns of every row matching the clause, with values taken from
            // this one object.
            return updateRow(o, names, where.getClause(), where.getArgs());
        }

        /**
         * Creates a where clause with the identifiers of the passed object.
         */
        private WhereClause whereByKey(T o) {
            // Builds one key = value term per key column, joined by AND, with converted numbers
            // and booleans inlined and other values bound as args; a key field that cannot be read
            // is logged and dropped, leaving fewer terms.
            String[] keyNames = table.getIdColumnNames();
            WhereClause where = new WhereClause();
            for (String keyName : keyNames) {
                Database.ColumnInfo columnInfo = table.getColumn(keyName);
                Object keyValue;
                try {
                    keyValue = columnInfo.getField().get(o);
                    where.and(keyName, "=", convertValue(columnInfo, keyValue));
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, "Failed to process column " + keyName, e);
                }
            }
            return where;
        }
    }

    /**
     * Processes the results of a raw sql query and returns the results in an object form. The template class is expected to have public fields matching the field names in the sql
     * results.
     */
    public static class RawQueryAccess<T> {
        private OpenHelper openHelper;
        /**
         * Tells which result columns map onto which fields of the row class; each mapped column is
         * looked up by name in the query result.
         */
        private Database.EntityInfo mapping;

        public RawQueryAccess(DatabaseHelper helper, Database.EntityInfo mapping) {
            // The helper is kept only as an OpenHelper, so queries use its writable database.
            this.openHelper = helper;
            this.mapping = mapping;
        }

        /**
         * Runs the raw sql and returns the results as objects.
         */
        @SuppressWarnings("unchecked")
        public List<T> query(String sql, String[] params) {
            Logger.debug(TAG, "Running raw query: " + sql);

            // The params bind the ? placeholders in sql, in order. Each row is mapped by column
            // name into a new instance of the mapping's class, and rows that cannot be built are
            // skipped.
            SqlCursor c = openHelper.getWritableDatabase().rawQuery(sql, params);
            try {
                List<T> rc = new LinkedList<T>();
                while (c.moveToNext()) {
                    Object o = createFromCursor(c, mapping, mapping.getClazz());
                    if (o != null) {
                        rc.add((T) o);
                    }
                }

                return rc;
            } finally {
                c.close();
            }
        }
    }

    /**
     * Converts a field type T to a stored type V and back; getConverter keeps one shared instance
     * per converter class.
     */
    public static interface ValueConverter<T, V> {
        /**
         * Returns the type of column to represent the value (INTEGER, FLOAT, TEXT).
         */
        String getSqlType();

        /**
         * Called by insert only for non-null field values, but by updates and key lookups with
         * null as well.
         */
        V toDatabaseValue(T value);

        /**
         * createFromCursor calls this only for non-null stored values, passing the value as read
         * and narrowed from the cursor.
         */
        T fromDatabaseValue(V value);

        /**
         * Maps every value to null in both directions and declares no SQL type, so insert stores
         * such a column as NULL.
         */
        public static class NullConverter implements ValueConverter<Object, Object> {

            @Override
            public String getSqlType() {
                return null;
            }

            @Override
            public Object toDatabaseValue(Object value) {
                return null;
            }

            @Override
            public Object fromDatabaseValue(Object value) {
                return null;
            }

        }
    }

    public DatabaseHelper(Context context, Class clazz) {
        // Asks the database adapter for an OpenHelper built with the schema's database name and
        // version, passing this helper as the open callback; getSchema returns the cached schema,
        // so the repeated calls parse the class once.
        openHelper = co.ralbevio.mobile.push.sdk.db.DbAdapter.getDatabaseImpl(context).createOpenHelper(context, getSchema(clazz).getName(), getSchema(clazz).getVersion(), this);
        // onCreate and onUpgrade read this field, so it must be set before the open helper first
        // opens the database.
        schema = getSchema(clazz);
    }

    @Override
    public void beginTransaction() {
        // Begin, setTransactionSuccessful and endTransaction all act on the database object from
        // getReadableDatabase, so they must be paired on that same object in that order.
        openHelper.getReadableDatabase().beginTransaction();
    }

    @Override
    public void onUpgrade(SqlDatabase db, int oldVersion, int newVersion) {
        // Ignores both versions and reruns onCreate; since every statement uses IF NOT EXISTS,
        // existing tables and indexes are left as they are and only missing ones are added.
        onCreate(db);
    }

    @Override
    public void onCreate(SqlDatabase db) {
        // Creates each table of the schema, with its indexes, in schema order.
        for (Database.TableInfo table : schema.getTables()) {
            createTable(db, table);
        }
    }

    @Override
    public SqlDatabase getWritableDatabase() {
        return openHelper.getWritableDatabase();
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return openHelper.getQueryBuilder();
    }

    @Override
    public SqlDatabase getReadableDatabase() {
        return openHelper.getReadableDatabase();
    }

    /**
     * Creates the given table.
     */
    void createTable(SqlDatabase db, Database.TableInfo table) {
        // Quotes table and column names; for a table user with an INTEGER primary key id and a
        // non-null TEXT name this builds CREATE TABLE IF NOT EXISTS "user" ("id" INTEGER PRIMARY
        // KEY, "name" TEXT NOT NULL);
        StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS \"");
        sqlBuilder.append(table.getName());
        sqlBuilder.append("\" (");

        List<ColumnInfo> columns = table.getColumns();
        for (int j = 0; j < columns.size(); j++) {
            ColumnInfo column = columns.get(j);
            sqlBuilder.append("\"");
            sqlBuilder.append(column.getName());
            sqlBuilder.append("\" ");
            sqlBuilder.append(column.getSqlType());

            if (column.isPrimaryKey()) {
                sqlBuilder.append(" PRIMARY KEY");
            }

            if (column.isNotNull()) {
                sqlBuilder.append(" NOT NULL");
            }

            // A separator follows every column but the last.
            if (j < columns.size() - 1) {
                sqlBuilder.append(", ");
            }
        }
        sqlBuilder.append(");");

        Logger.debug(TAG, "SQL: create table " + table.getName() + ": " + sqlBuilder);
        db.execSql(sqlBuilder.toString());

        // Handle indexes
        for (Database.ColumnInfo column : columns) {
            // Any index mode other than exactly "none", including null, creates a single-column
            // index; only ASC and DESC are written into the statement, so any other mode gives a
            // plain index.
            String indexMode = column.getIndex();
            if (!"none".equals(indexMode)) {
                // The index name joins table, column and idx with hyphens, for example
                // user-name-idx, and is quoted because SQL does not allow hyphens in bare names.
                sqlBuilder = new StringBuilder("CREATE INDEX IF NOT EXISTS \"");
                sqlBuilder.append(table.getName());
                sqlBuilder.append("-");
                sqlBuilder.append(column.getName());
                sqlBuilder.append("-idx");

                sqlBuilder.append("\" ON \"");
                sqlBuilder.append(table.getName());
                sqlBuilder.append("\" (");

                sqlBuilder.append("\"");
                sqlBuilder.append(column.getName());
                sqlBuilder.append("\"");
                if ("ASC".equals(indexMode) || "DESC".equals(indexMode)) {
                    sqlBuilder.append(" ");
                    sqlBuilder.append(indexMode);
                }
                sqlBuilder.append(");");
                Logger.debug(TAG, "SQL: create index for " + table.getName() + "." + column.getName() + ": " + sqlBuilder);
                db.execSql(sqlBuilder.toString());
            }

        }
    }

    static Database.DatabaseInfo getSchema(Class databaseClass) {
        synchronized (schemaCache) {
            // Lookup and insertion happen under one lock, so concurrent helpers for the same class
            // share one DatabaseInfo.
            Database.DatabaseInfo schema = schemaCache.get(databaseClass);
            if (schema == null) {
                schema = new Database.DatabaseInfo(databaseClass);
                schemaCache.put(databaseClass, schema);
            }

            return schema;
        }
    }

    static ValueConverter getConverter(Class<? extends ValueConverter> converterClazz) {
        synchronized (converterCache) {
            // Converters need an accessible no-argument constructor; if creation fails, the error
            // is logged, null is returned and nothing is cached.
            ValueConverter converter = converterCache.get(converterClazz);
            if (converter == null) {
                try {
                    converter = converterClazz.newInstance();
                    converterCache.put(converterClazz, converter);
                } catch (InstantiationException e) {
                    Logger.error(TAG, "Failed to create type template " + converterClazz, e);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, "Failed to create type template " + converterClazz, e);
                }
            }

            return converter;
        }
    }

    static Object createFromCursor(SqlCursor c, Database.EntityInfo table, Class clazz) {
        try {
            // The entity class needs an accessible no-argument constructor; a failure to
            // instantiate or to set a field is logged and makes this method return null, which
            // both query paths skip.
            Object o = clazz.newInstance();

            for (ColumnInfo column : table.getColumns()) {
                // Columns are looked up by name, so the query must select each mapped column under
                // that name.
                int index = c.getColumnIndexOrThrow(column.getName());
                int type = c.getType(index);

                Object value = null;
                ColumnInfo.ColumnType columnType = column.getType();

                // Float columns are read as float, and as double for DOUBLE fields.
                if (type == c.getFieldTypes().getFloatType()) {
                    value = c.getFloat(index);

                    if (columnType == ColumnInfo.ColumnType.DOUBLE) {
                        value = c.getDouble(index);
                    }
                } else if (type == c.getFieldTypes().getIntegerType()) {
                    // Integer storage is read as a long and narrowed to the field's type. BOOLEAN
                    // is true only for 1, so a stored 2 reads as false. BYTE, SHORT and INTEGER
                    // keep only the low bits, so 300 in a BYTE column reads as 44. LONG and NUMBER
                    // fields keep the Long.
                    value = c.getLong(index);

                    if (columnType == ColumnInfo.ColumnType.BOOLEAN) {
                        value = ((Long) value) == 1;
                    } else if (columnType == ColumnInfo.ColumnType.BYTE) {
                        value = ((Long) value).byteValue();
                    } else if (columnType == ColumnInfo.ColumnType.SHORT) {
                        value = ((Long) value).shortValue();
                    } else if (columnType == ColumnInfo.ColumnType.INTEGER) {
                        value = ((Long) value).intValue();
                    }
                } else if (type == c.getFieldTypes().getStringType()) {
                    // Any storage type not matched above leaves value null, and the field is then
                    // set to null.
                    value = c.getString(index);
                }

                // Converters only see non-null values, already narrowed as above.
                if (value != null && column.getConverter() != null) {
                    value = column.getConverter().fromDatabaseValue(value);
                }

                Logger.debug(TAG, "Set field: " + column.getName() + ", " + index + ", " + columnType + ", " + type + ", " + value
                        + (value != null ? ", " + value.getClass() : ""));
                // Setting null into a primitive field makes Field.set throw
                // IllegalArgumentException, which is not among the caught exceptions.
                column.getField().set(o, value);
            }

            return o;
        } catch (InstantiationException e) {
            Logger.error(TAG, "Failed to generate object from db data", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Failed to generate object from db data", e);
        }
        return null;
    }

    public void close() {
        // Closes the database object from the open helper; the cached access objects are not
        // cleared.
        openHelper.getReadableDatabase().close();
    }

    public void setTransactionSuccessful() {
        openHelper.getReadableDatabase().setTransactionSuccessful();
    }

    /**
     * Performs very basic operations on the objects in the given table.
     */
    @SuppressWarnings("unchecked")
    public <A extends TableAccess> A getTableAccess(Class<A> cls) {
        // A cached access object is reused for the life of this helper.
        synchronized (tableAccessCache) {
            TableAccess template = tableAccessCache.get(cls);

            if (template == null) {
                try {
                    // Calls the template's constructor
                    Constructor<? extends TableAccess> c = cls.getConstructor(OpenHelper.class, Database.TableInfo.class);

                    // The entity class is the first type argument of cls's direct superclass, so
                    // cls must be declared as extending TableAccess<Entity> directly; otherwise
                    // this cast throws ClassCastException, which is not among the caught
                    // exceptions.
                    ParameterizedType pt = (ParameterizedType) cls.getGenericSuperclass();
                    Class databaseClass = (Class) pt.getActualTypeArguments()[0];
                    Logger.debug(TAG, "Template class is: " + databaseClass);
                    // This helper is passed as the OpenHelper, and the table comes from the schema
                    // entry for the entity class.
                    template = c.newInstance(this, schema.getTable(databaseClass));
                    tableAccessCache.put(cls, template);
                } catch (InstantiationException e) {
                    Logger.error(TAG, "Failed to create class access " + cls.getName(), e);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, "Failed to create class access " + cls.getName(), e);
                } catch (NoSuchMethodException e) {
                    Logger.error(TAG, "Failed to create class access " + cls.getName(), e);
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, "Failed to create class access " + cls.getName(), e);
                }
            }

            // After any caught failure the error has been logged and null is returned without
            // caching, so the next call tries again.
            return (A) template;
        }
    }

    /**
     * Retrieves the raw query processor.
     */
    @SuppressWarnings("unchecked")
    public <A extends RawQueryAccess> A getRawQueryAccess(Class<A> cls) {
        synchronized (rawQueryCache) {
            RawQueryAccess template = rawQueryCache.get(cls);

            if (template == null) {
                try {
                    // Requires a public constructor taking DatabaseHelper and EntityInfo, as
                    // RawQueryAccess has, since getConstructor finds only public constructors.
                    Constructor<? extends RawQueryAccess> c = cls.getConstructor(DatabaseHelper.class, Database.EntityInfo.class);

                    ParameterizedType pt = (ParameterizedType) cls.getGenericSuperclass();
                    Class databaseClass = (Class) pt.getActualTypeArguments()[0];
                    // The mapping comes from the schema's result-row entry for the row class, not
                    // from its table entry.
                    Database.EntityInfo mapping = schema.getResultRow(databaseClass);
                    Logger.debug(TAG, "Template class is: " + databaseClass + ", template is " + mapping);
                    template = c.newInstance(this, mapping);
                    rawQueryCache.put(cls, template);
                } catch (InstantiationException e) {
                    Logger.error(TAG, "Failed to create result access " + cls.getName(), e);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, "Failed to create result access " + cls.getName(), e);
                } catch (NoSuchMethodException e) {
                    Logger.error(TAG, "Failed to create result access " + cls.getName(), e);
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, "Failed to create result access " + cls.getName(), e);
                }
            }

            // A failed creation returns null and is not cached, just as in getTableAccess.
            return (A) template;
        }
    }

    public void endTransaction() {
        openHelper.getReadableDatabase().endTransaction();
    }

    public Number queryScalar(String sql, String[] params) {
        // Returns the first column of the first row of a raw query: a Double for a float value, a
        // Long for an integer, and 0 when there are no rows or the value has any other type.
        SqlCursor c = openHelper.getWritableDatabase().rawQuery(sql, params);
        try {
            if (c.getCount() == 0) {
                return 0;
            }

            c.moveToNext();
            int type = c.getType(0);
            if (type == c.getFieldTypes().getFloatType()) {
                return c.getDouble(0);
            } else if (type == c.getFieldTypes().getIntegerType()) {
                return c.getLong(0);
            }

            return 0;
        } finally {
            c.close();
        }
    }
}
