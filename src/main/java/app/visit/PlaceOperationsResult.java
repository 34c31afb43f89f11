/*
 * Collects operation values in two levels of maps: place id to operation name to value. The inner
 * map is created on a place's first put, and a later put with the same place and operation
 * replaces the earlier value.
 */
package app.visit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Operation values grouped by place id.
 */
public class PlaceOperationsResult
{
    private final Map<String, Map<String, Double>> results = new HashMap<String, Map<String, Double>>();

    public void put(String placeId, String operation, double value)
    {
        Map<String, Double> operations = results.get(placeId);
        if (operations == null) {
            operations = new HashMap<String, Double>();
            results.put(placeId, operations);
        }
        operations.put(operation, value);
    }

    public Set<String> getPlaceIds()
    {
        return results.keySet();
    }

    public Map<String, Double> getOperations(String placeId)
    {
        // Returns null for a place id that was never put.
        return results.get(placeId);
    }

    @Override
    public String toString() {
        return "PlaceOperationsResult" + results;
    }
}
