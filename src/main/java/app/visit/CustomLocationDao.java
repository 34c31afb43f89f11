/*
 * Loads and stores custom locations together with their rules and place. Each query override runs
 * the base query and then attachRelations, which reads all rules once, grouped by locationId, and
 * looks up the place of every location that has a placeId. saveCustomLocation replaces a location
 * by deleting it and its rules and then inserting both inside one transaction.
 * deleteCustomLocation removes the row and the rules whose locationId matches its id.
 */
package app.visit;

import app.database.DatabaseHelper;
import app.database.WhereClause;
import app.database.Database;
import app.log.Logger;
import app.sqlite.OpenHelper;

import java.util.List;
import java.util.Map;

public class CustomLocationDao extends DatabaseHelper.TableAccess<CustomLocation>
{
    public CustomLocationDao(OpenHelper openHelper, Database.TableInfo table)
    {
        super(openHelper, table);
    }

    private List<CustomLocation> attachRelations(List<CustomLocation> collection)
    {
        // The open helper this DAO was built with must be a LocationDatabase for this cast to
        // succeed.
        LocationDatabase database = (LocationDatabase)openHelper;
        CustomRuleDao customRuleDao = database.getCustomRuleDao();
        PlaceDao placeDao = database.getPlaceDao();

        Map<String, List<CustomRule>> groupedRules =
                customRuleDao.groupRulesByLocation();

        for(CustomLocation customLocation : collection) {
            // A location with no stored rules gets null from the map rather than an empty list.
            List<CustomRule> rules = groupedRules.get(customLocation.getId());
            customLocation.setRules(rules);
            // The place is looked up only when placeId is set; otherwise the place field keeps its
            // current value.
            if(customLocation.getPlaceId() != null)
            {
                Place place = placeDao.findById(customLocation.getPlaceId());
                customLocation.setPlace(place);
            }
        }
        return collection;
    }

    @Override
    public List<CustomLocation> queryOrdered(String ordering)
    {
        List<CustomLocation> collection = super.queryOrdered(ordering);
        return attachRelations(collection);
    }

    @Override
    public List<CustomLocation> queryFiltered(String filter, String[] args, String ordering)
    {
        List<CustomLocation> collection = super.queryFiltered(filter, args, ordering);
        return attachRelations(collection);
    }

    @Override
    public List<CustomLocation> queryWhere(WhereClause clause, String ordering)
    {
        List<CustomLocation> collection = super.queryWhere(clause, ordering);
        return attachRelations(collection);
    }

    public void saveCustomLocation(CustomLocation customLocation)
    {
        LocationDatabase database = (LocationDatabase)openHelper;
        CustomRuleDao ruleDao = database.getCustomRuleDao();

        database.beginTransaction();
        try
        {
            // Deleting first means a location already stored under the same id, and its rules, are
            // replaced rather than stored twice.
            deleteCustomLocation(customLocation);
            super.insert(customLocation);

            if(customLocation.getRules() != null)
            {
                for(CustomRule customRule : customLocation.getRules())
                {
                    // Rules are inserted as given and their locationId is not set here. Each rule
                    // must already carry this location's id to be found again by attachRelations
                    // and deleteCustomLocation.
                    ruleDao.insert(customRule);
                }
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    public int deleteCustomLocation(CustomLocation customLocation)
    {
        LocationDatabase database = (LocationDatabase)openHelper;
        CustomRuleDao ruleDao = database.getCustomRuleDao();

        database.beginTransaction();
        int rowsAffected;
        try
        {
            rowsAffected = super.delete(customLocation);

            // Zero counts as success, so the rules are deleted and the transaction is marked
            // successful even when no location row matched. Only a negative count skips both steps
            // and is logged.
            if(rowsAffected >= 0)
            {
                WhereClause where = new WhereClause();
                where.and("locationId", "=", customLocation.getId());
                ruleDao.deleteWhere(where);
                database.setTransactionSuccessful();
            }
            else
            {
                Logger.debug("CustomLocationClassAccess",
                        "Failed to delete custom location " + customLocation, "Loc");
            }
        }
        finally
        {
            database.endTransaction();
        }
        return rowsAffected;
    }
}
