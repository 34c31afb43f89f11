/*
 * Stores java.util.Date fields as epoch milliseconds in an INTEGER column and turns them back into
 * Date objects, keeping null as null in both directions.
 */
package app.database;

import java.util.Date;

/**
 * Stores dates as a long in millis.
 */
public class DateToLongConverter implements DatabaseHelper.ValueConverter<Date, Long> {

    @Override
    public String getSqlType() {
        return "INTEGER";
    }

    @Override
    public Long toDatabaseValue(Date value) {
        return value != null ? value.getTime() : null;
    }

    @Override
    public Date fromDatabaseValue(Long value) {
        return value != null ? new Date(value) : null;
    }

}
