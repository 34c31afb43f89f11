/*
 * One scoring rule for a custom location, stored in the custom_rule table. It names an operation
 * result, a comparison operator and threshold, and the delta added to the location's score when
 * the comparison holds. locationId links it to the CustomLocation with that id.
 */
package app.visit;

import app.database.Database;

@Database.Table(name = "custom_rule")
public class CustomRule
{
    @Database.Column(name = "locationId")
    private String locationId;

    @Database.Column(name = "name")
    private String name;

    @Database.Column(name = "threshold")
    private double threshold;

    /**
     * Takes effect in scoring only when it is one of "<", "<=", ">", ">=", "=" or "!="; any other
     * string never matches.
     */
    @Database.Column(name = "operation")
    private String operation;


    @Database.Column(name = "delta")
    private double delta;

    public CustomRule()
    {
    }

    public CustomRule(String locationId,
                      String name, double threshold, String operation,
                      double delta)
    {
        this.locationId = locationId;
        this.name = name;
        this.threshold = threshold;
        this.operation = operation;
        this.delta = delta;
    }

    public double getDelta() {
        return delta;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public String getOperation() {
        return operation;
    }

    public double getThreshold() {
        return threshold;
    }

    @Override
    public String toString() {
        return "CustomRule{" +
                "locationId='" + locationId + '\'' +
                ", name='" + name + '\'' +
                ", threshold=" + threshold +
                ", operation='" + operation + '\'' +
                ", delta=" + delta +
                '}';
    }
}
