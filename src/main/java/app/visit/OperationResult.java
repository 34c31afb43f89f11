/*
 * Holds one row of a raw query result, mapped by the column names place_id and value. It is read
 * through the nested raw-query access class, not bound to a table.
 */
package app.visit;

import app.database.Database;
import app.database.DatabaseHelper;

/**
 * One (place_id, value) row of an operation's query.
 */
public class OperationResult
{
    @Database.Column(name = "place_id")
    private String placeId;
    /**
     * The value is a Number, so the query may return either an integer or a real in this column.
     */
    @Database.Column(name = "value")
    private Number value;

    public OperationResult()
    {
    }

    public String getPlaceId() {
        return placeId;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "OperationResult{placeId='" + placeId + "', value=" + value + '}';
    }

    public static class OperationResultDao extends DatabaseHelper.RawQueryAccess<OperationResult>
    {
        public OperationResultDao(DatabaseHelper helper, Database.EntityInfo mapping)
        {
            super(helper, mapping);
        }
    }
}
