/*
 * Singleton helper for the location schema declared on LocationTracker. It hands out one table DAO
 * per entity plus a raw-query DAO for operation result rows, and trims old place, visit and daily
 * visit rows.
 */
package app.visit;

import android.content.Context;

import app.database.DatabaseHelper;

public class LocationDatabase extends DatabaseHelper
{
    private static LocationDatabase instance;

    LocationDatabase(Context context)
    {
        super(context, LocationTracker.class);
    }


    public static LocationDatabase getInstance(Context context)
    {
        // Only the Context from the first call is used; contexts passed on later calls are
        // ignored.
        if(instance == null)
            instance = new LocationDatabase(context);
        return instance;
    }

    public CustomLocationDao getCustomLocationDao()
    {
        return getTableAccess(CustomLocationDao.class);
    }

    public CustomRuleDao getCustomRuleDao()
    {
        return getTableAccess(CustomRuleDao.class);
    }

    public DailyVisitDao getDailyVisitDao()
    {
        return getTableAccess(DailyVisitDao.class);
    }

    public OperationDao getOperationDao()
    {
        return getTableAccess(OperationDao.class);
    }

    public OperationResult.OperationResultDao getOperationResultDao()
    {
        return getRawQueryAccess(OperationResult.OperationResultDao.class);
    }

    public PlaceDao getPlaceDao()
    {
        return getTableAccess(PlaceDao.class);
    }

    public VisitDao getVisitDao()
    {
        return getTableAccess(VisitDao.class);
    }

    public void trimOldData()
    {
        PlaceDao placeDao = getPlaceDao();
        VisitDao visitDao = getVisitDao();
        DailyVisitDao dailyVisitDao = getDailyVisitDao();

        // 30 * 24 * 60 * 60 is computed in int as 2,592,000 and then multiplied by the long 1000l,
        // giving 2,592,000,000 ms, or 30 days. The same value is passed to all three DAOs.
        placeDao.deleteOlderThan(30 * 24 * 60 * 60 * 1000l);
        visitDao.deleteOlderThan(30 * 24 * 60 * 60 * 1000l);
        dailyVisitDao.deleteOlderThan(30 * 24 * 60 * 60 * 1000l);
    }
}
