/*
 * Reads every stored rule in a single query and buckets the rules by locationId, so callers can
 * attach rules to many locations without a query for each one.
 */
package app.visit;

import app.database.Database;
import app.database.DatabaseHelper;
import app.sqlite.OpenHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomRuleDao extends DatabaseHelper.TableAccess<CustomRule>
{
    public CustomRuleDao(OpenHelper openHelper, Database.TableInfo table)
    {
        super(openHelper, table);
    }

    public Map<String, List<CustomRule>> groupRulesByLocation()
    {
        // No ordering is requested. Rules in each bucket keep the order the query returns them,
        // and a location with no rules has no key in the map.
        List<CustomRule> rules = queryOrdered(null);
        Map<String, List<CustomRule>> groupedRules =
                new HashMap<String, List<CustomRule>>();
        for(CustomRule rule : rules)
        {
            List<CustomRule> groupedRule = groupedRules.get(rule.getLocationId());
            if(groupedRule == null)
            {
                groupedRule = new LinkedList<CustomRule>();
                groupedRules.put(rule.getLocationId(), groupedRule);
            }
            groupedRule.add(rule);
        }
        return groupedRules;
    }
}
