/*
 * Keeps a stored custom geofence whose center comes from an attached Place and whose placeId is
 * chosen by scoring candidate places against its rules. Callers pass each candidate place's
 * operation results to evaluatePlace, which keeps the highest positive score seen in bestPlaceId
 * and bestPlaceScore. assignPlaceIfUnset then copies that best id into placeId, but only while
 * placeId is still null. bestPlaceId and bestPlaceScore carry no column annotations, so each new
 * instance starts its search again from the constructor's values.
 */
package app.visit;

import app.database.Database;
import app.geofence.Geofence;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Database.Table(name = "custom")
public class CustomLocation implements Geofence
{
    @Database.Column(id = true, name = "_id", primaryKey = true)
    private String customId;
    @Database.Column(name = "radius")
    private int radius;
    @Database.Column(name = "dwell_time")
    private int dwellTime;
    @Database.Column(name = "place_id")
    private String placeId;

    /**
     * The current best estimate of place id, updated if a new best is
     * computed that is different than the original.
     */
    private String bestPlaceId;

    /**
     * The score for the best place id, if this value is zero or negative
     * it is considered invalid and no operation takes place.
     */
    private double bestPlaceScore;

    private List<CustomRule> rules;

    private Place place;

    public CustomLocation()
    {
        // Starts with an empty, non-null rule list. The other constructor stores whatever list it
        // is given, including null, which scoreRules treats as having no rules.
        this(null, 0, 0, null, new LinkedList<CustomRule>());
    }

    public CustomLocation(String customId, int radius, int dwellTime,
                          Place place, List<CustomRule> rules)
    {
        this.customId = customId;
        this.radius = radius;
        this.dwellTime = dwellTime;
        this.rules = rules;
        this.place = place;

        // placeId starts null whatever place is passed in, so a new instance can always be
        // assigned by assignPlaceIfUnset. A best score of -1 lets any positive score replace it.
        this.placeId = null;
        this.bestPlaceId = null;
        this.bestPlaceScore = -1;
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public float getLatitude() {
        if(place != null)
            return place.getCenterLatitude();
        // Without an attached place, Float.MAX_VALUE is returned as the coordinate instead of a
        // real position.
        return Float.MAX_VALUE;
    }

    @Override
    public float getLongitude() {
        if(place != null)
            return place.getCenterLongitude();
        return Float.MAX_VALUE;
    }

    @Override
    public int getRadius() {
        return radius;
    }

    @Override
    public int getLoiterDelay() {
        return dwellTime;
    }


    /**
     * If {@link CustomLocation#placeId} is unset and a
     * {@link CustomLocation#bestPlaceId} exists, {@link CustomLocation#placeId}
     * is set to a copy of {@link CustomLocation#bestPlaceId}.
     * @return true if {@link CustomLocation#placeId} was assigned.
     */
    public boolean assignPlaceIfUnset()
    {
        // The return value determines if an update to
        // the database is needed.
        if(placeId != null && placeId.equals(bestPlaceId))
            return false;
        // A placeId that is set but differs from bestPlaceId also falls through to false, so an
        // assigned place is never replaced. Example: placeId null and bestPlaceId "p1" gives
        // placeId "p1" and true; a second call then returns false through the first check.
        if(placeId == null && bestPlaceId != null)
        {
            placeId = bestPlaceId;
            return true;
        }
        return false;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * Adds the delta of each rule whose named result is present and whose comparison holds. A rule
     * whose name has no entry, or whose operation is not one of the six strings below, adds
     * nothing. Example: rules hourlyProportion > 0.3 with delta 2 and dailyProportion >= 0.5 with
     * delta 1, given {hourlyProportion: 0.4, dailyProportion: 0.2}, score 2.0. Deltas may be
     * negative, so the sum can be zero or below. operationResults must be non-null whenever there
     * are rules.
     */
    public double scoreRules(Map<String, Double> operationResults)
    {
        double score = 0.0;
        if (rules != null)
        {
            for (CustomRule rule : rules)
            {
                Double value = operationResults.get(rule.getName());
                if (value != null)
                {
                    boolean matched = false;
                    double threshold = rule.getThreshold();
                    double delta = 0;
                    if (rule.getOperation().equals("<"))
                    {
                        if (value < threshold)
                        {
                            delta = rule.getDelta();
                            matched = true;
                        }
                    }
                    else if (rule.getOperation().equals("<="))
                    {
                        if (value <= threshold)
                        {
                            delta = rule.getDelta();
                            matched = true;
                        }
                    }
                    else if (rule.getOperation().equals(">"))
                    {
                        if (value > threshold)
                        {
                            delta = rule.getDelta();
                            matched = true;
                        }
                    }
                    else if (rule.getOperation().equals(">="))
                    {
                        if (value >= threshold)
                        {
                            delta = rule.getDelta();
                            matched = true;
                        }
                    }
                    else if (rule.getOperation().equals("="))
                    {
                        // "=" and "!=" test exact double equality with no tolerance, so a computed
                        // ratio only matches a threshold of exactly the same value.
                        if (value.doubleValue() == threshold)
                        {
                            delta = rule.getDelta();
                            matched = true;
                        }
                    }
                    else if (rule.getOperation().equals("!="))
                    {
                        if (value.doubleValue() != threshold)
                        {
                            delta = rule.getDelta();
                            matched = true;
                        }
                    }
                    if (matched)
                    {
                        score += delta;
                    }
                }
            }
        }
        return score;
    }

    List<CustomRule> getRules()
    {
        return rules;
    }

    /**
     * Package-private setters let the DAO attach the place and rules after a row is loaded.
     */
    void setPlace(Place place) {
        this.place = place;
    }

    void setRules(List<CustomRule> rules) {
        this.rules = rules;
    }

    /**
     * The best changes only for a score that is both positive and strictly greater, so on a tie
     * the place evaluated first is kept. Example: A scores 1.5, then B scores 1.5, and A remains
     * best; a later C scoring 0 or less is ignored.
     */
    public void evaluatePlace(String placeId, Map<String, Double> operations)
    {
        double score = scoreRules(operations);
        if(score > 0 && score > bestPlaceScore)
        {
            bestPlaceId = placeId;
            bestPlaceScore = score;
        }
    }

    @Override
    public String toString() {
        return "CustomLocation{" +
                "id='" + customId + '\'' +
                ", radius=" + radius +
                ", dwellTime=" + dwellTime +
                ", placeId='" + placeId + '\'' +
                ", bestPlaceId='" + bestPlaceId + '\'' +
                ", bestPlaceScore=" + bestPlaceScore +
                ", rules = " + rules +
                '}';
    }
}
