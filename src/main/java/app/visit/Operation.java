/*
 * Maps one row of the operation table, keyed by name. It holds two SQL strings as text: a query
 * meant to give (place_id, value) rows, and a divisor query. toString prints all three fields.
 */
package app.visit;

import app.database.Database;

/**
 * A named per-place metric: a query giving (place_id, value) rows, and an optional divisor query
 * giving one scalar.
 */
@Database.Table(name = "operation")
public class Operation
{
    /**
     * The name alone is both the id and the primary key of the row.
     */
    @Database.Column(id = true, name = "name", primaryKey = true)
    private String name;
    @Database.Column(name = "map_reduce_sql")
    private String mapReduceSql;
    @Database.Column(name = "divisor_sql")
    private String divisorSql;

    public Operation()
    {
    }

    public Operation(String name, String mapReduceSql, String divisorSql)
    {
        this.name = name;
        this.mapReduceSql = mapReduceSql;
        this.divisorSql = divisorSql;
    }

    public String getName() {
        return name;
    }

    public String getMapReduceSql() {
        return mapReduceSql;
    }

    public String getDivisorSql() {
        return divisorSql;
    }

    @Override
    public String toString() {
        return "Operation{name='" + name + "', mapReduceSql='" + mapReduceSql + "', divisorSql='" + divisorSql + "'}";
    }
}
