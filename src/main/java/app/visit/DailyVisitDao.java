package app.visit;

import app.database.Database;
import app.database.DatabaseHelper;
import app.database.WhereClause;
import app.sqlite.OpenHelper;

import java.util.List;

public class DailyVisitDao extends DatabaseHelper.TableAccess<DailyVisit>
{
    public DailyVisitDao(OpenHelper openHelper, Database.TableInfo table)
    {
        super(openHelper, table);
    }

    /**
     * Returns the latest daily visit of the place, or null.
     */
    public DailyVisit findByPlaceId(String placeId)
    {
        WhereClause where = new WhereClause();
        where.and("place_id", "=", placeId);
        // Latest start first, so the first row is the latest. Every row of the place is loaded.
        List<DailyVisit> dailyVisits = queryWhere(where, "visit_start_time DESC");
        return dailyVisits.isEmpty() ? null : dailyVisits.get(0);
    }

    public int updateHours(DailyVisit dailyVisit)
    {
        // Only the hours column is written.
        return updateColumns(dailyVisit, new String[] {"hours"});
    }

    /**
     * Deletes the daily visits of days older than the given age in ms.
     */
    public int deleteOlderThan(long age)
    {
        WhereClause where = new WhereClause();
        where.and("visit_date", "<", System.currentTimeMillis() - age);
        return deleteWhere(where);
    }
}
