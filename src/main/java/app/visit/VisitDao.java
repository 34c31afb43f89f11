package app.visit;

import app.database.Database;
import app.database.DatabaseHelper;
import app.database.WhereClause;
import app.sqlite.OpenHelper;

import java.util.List;

public class VisitDao extends DatabaseHelper.TableAccess<Visit>
{
    public VisitDao(OpenHelper openHelper, Database.TableInfo table)
    {
        super(openHelper, table);
    }

    /**
     * Returns the latest visit without a departure date, or null.
     */
    public Visit findOpen()
    {
        WhereClause where = new WhereClause();
        where.and("departure_date", "=", null);
        List<Visit> visits = queryWhere(where, "arrival_date DESC");
        return visits.isEmpty() ? null : visits.get(0);
    }

    public int updateHours(Visit visit)
    {
        return updateColumns(visit, new String[] {"hours"});
    }

    public int updateOpenVisit(Visit visit)
    {
        // Writes only the departure and the hours. The id columns stay as they are.
        return updateColumns(visit, new String[] {"departure_date", "hours"});
    }

    /**
     * Returns the ms since the first recorded arrival, 0 when there is no visit.
     */
    public long getElapsedSinceFirstArrival()
    {
        // A result of 0 or less gives 0, as with no visit.
        long firstArrival = aggregateWhere("MIN", "arrival_date", null).longValue();
        return firstArrival > 0 ? System.currentTimeMillis() - firstArrival : 0;
    }

    /**
     * Deletes the closed visits that ended more than the given age in ms ago.
     */
    public int deleteOlderThan(long age)
    {
        WhereClause where = new WhereClause();
        where.and("departure_date", "<", System.currentTimeMillis() - age);
        return deleteWhere(where);
    }
}
