/*
 * Maps one row of the place table, keyed by id. It holds a center point and a bounding box as
 * float latitudes and longitudes, plus the time of the last update; after construction only that
 * time has a setter. Equality and hashing use only the id, so two Place objects with the same id
 * but different coordinates are equal and count as one in a HashSet.
 */
package app.visit;

import app.database.Database;
import app.database.DateToLongConverter;

import java.util.Date;

/**
 * A learned place: a center with a bounding box, stamped whenever a location fix falls in it.
 */
@Database.Table(name = "place")
public class Place
{
    @Database.Column(id = true, name = "id", primaryKey = true)
    private String id;
    @Database.Column(name = "center_latitude")
    private float centerLatitude;
    @Database.Column(name = "center_longitude")
    private float centerLongitude;
    @Database.Column(name = "min_latitude")
    private float minLatitude;
    @Database.Column(name = "min_longitude")
    private float minLongitude;
    @Database.Column(name = "max_latitude")
    private float maxLatitude;
    @Database.Column(name = "max_longitude")
    private float maxLongitude;
    /**
     * Stored through DateToLongConverter as a number, which PlaceDao compares against millisecond
     * values when it deletes old places.
     */
    @Database.Column(name = "last_updated", typeTemplate = DateToLongConverter.class)
    private Date lastUpdated;

    public Place()
    {
    }

    /**
     * The box is passed as min then max for each axis; nothing here checks that min is below max
     * or that the center lies inside the box.
     */
    public Place(String id, float centerLatitude, float centerLongitude, float minLatitude,
                 float minLongitude, float maxLatitude, float maxLongitude, Date lastUpdated)
    {
        this.id = id;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
        this.lastUpdated = lastUpdated;
    }

    public String getId() {
        return id;
    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public float getCenterLongitude() {
        return centerLongitude;
    }

    public float getMinLatitude() {
        return minLatitude;
    }

    public float getMinLongitude() {
        return minLongitude;
    }

    public float getMaxLatitude() {
        return maxLatitude;
    }

    public float getMaxLongitude() {
        return maxLongitude;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public boolean equals(Object o) {
        // A Place with a null id equals nothing, not even itself; instanceof also makes a null
        // argument unequal.
        return o instanceof Place && id != null && id.equals(((Place) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Place{id='" + id + "', center=[" + centerLatitude + ", " + centerLongitude + "], box=[" + minLatitude + ", " + minLongitude
                + " - " + maxLatitude + ", " + maxLongitude + "], lastUpdated=" + lastUpdated + '}';
    }
}
