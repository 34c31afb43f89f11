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


    /**
     * Lazily created and not synchronized, so concurrent first calls may build two instances.
     * Later calls ignore their context and reuse the first one.
     */
    public static LocationDatabase getInstance(Context context)
    {
        if(instance == null)
            instance = new LocationDatabase(context);
        return instance;
    }

    public CustomLocationDao getCustomLocationDao()
    {
        CustomLocationDao customLocationDao =
                getTableAccess(CustomLocationDao.class);
        return customLocationDao;
    }

    public CustomRuleDao getCustomRuleDao()
    {
        CustomRuleDao customRuleDao =
                getTableAccess(CustomRuleDao.class);
        return customRuleDao;
    }

    public DailyVisitDao getDailyVisitDao()
    {
        DailyVisitDao dailyVisitDao = getTableAccess(DailyVisitDao.class);
        return dailyVisitDao;
    }

    public OperationDao getOperationDao()
    {
        OperationDao operationDao =
                getTableAccess(OperationDao.class);
        return operationDao;
    }

    public OperationResult.OperationResultDao getOperationResultDao()
    {
        OperationResult.OperationResultDao operationResultDao =
                getRawQueryAccess(OperationResult.OperationResultDao.class);
        return operationResultDao;
    }

    public PlaceDao getPlaceDao()
    {
        PlaceDao placeDao = getTableAccess(PlaceDao.class);
        return placeDao;
    }

    public VisitDao getVisitDao()
    {
        VisitDao visitDao = getTableAccess(VisitDao.class);
        return visitDao;
    }

    /**
     * Drops place, visit and daily-visit rows older than 30 days. 30 * 24 * 60 * 60 * 1000 =
     * 2,592,000,000 ms; the trailing long literal keeps the product from overflowing int.
     */
    public void trimOldData()
    {
        PlaceDao placeDao = getPlaceDao();
        VisitDao visitDao = getVisitDao();
        DailyVisitDao dailyVisitDao = getDailyVisitDao();

        placeDao.deleteOlderThan(30 * 24 * 60 * 60 * 1000l);
        visitDao.deleteOlderThan(30 * 24 * 60 * 60 * 1000l);
        dailyVisitDao.deleteOlderThan(30 * 24 * 60 * 60 * 1000l);
    }
}
