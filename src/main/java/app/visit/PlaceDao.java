package app.visit;

import app.database.Database;
import app.database.DatabaseHelper;
import app.database.WhereClause;
import app.sqlite.OpenHelper;

import java.util.List;

public class PlaceDao extends DatabaseHelper.TableAccess<Place>
{
    public PlaceDao(OpenHelper openHelper, Database.TableInfo table)
    {
        super(openHelper, table);
    }

    /**
     * Returns the places whose bounding box contains the point.
     */
    public List<Place> findContaining(float latitude, float longitude)
    {
        WhereClause where = new WhereClause();
        where.and("min_latitude", "<=", latitude);
        where.and("max_latitude", ">=", latitude);
        where.and("min_longitude", "<=", longitude);
        where.and("max_longitude", ">=", longitude);
        return queryWhere(where, null);
    }

    /**
     * Returns the most recently updated place, or null when there is none.
     */
    public Place findLatest()
    {
        // Loads every place sorted, newest first.
        List<Place> places = queryOrdered("last_updated DESC");
        return places.isEmpty() ? null : places.get(0);
    }

    public Place findById(String id)
    {
        return findByKey(id);
    }

    public int updatePlace(Place place)
    {
        return updateObject(place);
    }

    /**
     * Deletes the places not updated within the given age in ms.
     */
    public int deleteOlderThan(long age)
    {
        WhereClause where = new WhereClause();
        where.and("last_updated", "<", System.currentTimeMillis() - age);
        return deleteWhere(where);
    }
}
