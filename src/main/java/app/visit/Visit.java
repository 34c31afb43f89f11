/*
 * Maps one row of the visit table, keyed by place id and arrival date, with hours counted from
 * arrival. computeHours can refresh the hours of a visit that is still open at any time. Setting
 * the departure date sets hours to the full length of the stay.
 */
package app.visit;

import app.database.Database;
import app.database.DateToLongConverter;

import java.util.Date;

/**
 * A stay at a place; the departure date is null while the visit is open.
 */
@Database.Table(name = "visit")
public class Visit
{
    @Database.Column(id = true, name = "place_id")
    private String placeId;
    @Database.Column(id = true, name = "arrival_date", typeTemplate = DateToLongConverter.class)
    private Date arrivalDate;
    @Database.Column(name = "departure_date", typeTemplate = DateToLongConverter.class)
    private Date departureDate;
    @Database.Column(name = "hours")
    private float hours;

    public Visit()
    {
    }

    public Visit(String placeId, Date arrivalDate)
    {
        this.placeId = placeId;
        this.arrivalDate = arrivalDate;
    }

    public String getPlaceId() {
        return placeId;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    /**
     * Closes the visit; its hours become the time from arrival to departure.
     */
    public void setDepartureDate(Date departureDate) {
        this.departureDate = departureDate;
        // The departure date must be non-null, because its time is read here to compute hours.
        computeHours(departureDate.getTime());
    }

    public float getHours() {
        return hours;
    }

    public void setHours(float hours) {
        this.hours = hours;
    }

    public void computeHours(long now) {
        // 3600000 ms to the hour: an arrival at 08:00 and a now of 10:30 differ by 9000000 ms,
        // giving 2.5. arrivalDate must already be set.
        hours = (now - arrivalDate.getTime()) / 3600000f;
    }

    @Override
    public String toString() {
        return "Visit{placeId='" + placeId + "', arrival=" + arrivalDate + ", departure=" + departureDate + ", hours=" + hours + '}';
    }
}
