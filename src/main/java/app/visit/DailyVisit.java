/*
 * Maps one row of the daily_visit table: the part of a stay at a place that falls on one day,
 * keyed by place id and visit start, with visit_date set to that day's local midnight. Durations
 * are stored as fractional hours, computed from millisecond differences. The nested iterator
 * yields the midnights of the days after a start date, up to an end date, so callers can step
 * through each later day a stay covers.
 */
package app.visit;

import app.database.Database;
import app.database.DateToLongConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The part of a stay at a place that falls on one day (visitDate = the day's start).
 */
@Database.Table(name = "daily_visit")
public class DailyVisit
{
    @Database.Column(id = true, name = "place_id")
    private String placeId;
    @Database.Column(name = "visit_date", typeTemplate = DateToLongConverter.class)
    private Date visitDate;
    @Database.Column(id = true, name = "visit_start_time", typeTemplate = DateToLongConverter.class)
    private Date visitStartTime;
    @Database.Column(name = "hours")
    private float durationInHours;

    public DailyVisit()
    {
    }

    public DailyVisit(String placeId, Date visitStartTime)
    {
        this.placeId = placeId;
        this.visitStartTime = visitStartTime;
        // visitDate is derived from the start, so visits starting on the same day share one
        // visitDate; a start at 14:35 gives 00:00 of that day in the default time zone.
        this.visitDate = truncateToDay(visitStartTime);
    }

    /**
     * Returns the start (local midnight) of the day of the given date.
     */
    public static Date truncateToDay(Date date)
    {
        // Calendar.getInstance uses the default time zone, so where a day begins depends on the
        // device's zone setting.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public String getPlaceId() {
        return placeId;
    }

    public Date getVisitDate() {
        return visitDate;
    }

    public Date getVisitStartTime() {
        return visitStartTime;
    }

    public float getDurationInHours() {
        return durationInHours;
    }

    public void setDurationInHours(float durationInHours) {
        this.durationInHours = durationInHours;
    }

    /**
     * Sets the duration to the time from the visit start to the given end.
     */
    public void updateDurationInHours(long end) {
        // Dividing by 3600000f, the milliseconds in an hour, gives fractional hours: a span of
        // 5400000 ms, or 90 minutes, gives 1.5. An end before the start gives a negative value.
        durationInHours = (end - visitStartTime.getTime()) / 3600000f;
    }

    @Override
    public String toString() {
        return "DailyVisit{placeId='" + placeId + "', visitDate=" + visitDate + ", start=" + visitStartTime + ", hours=" + durationInHours + '}';
    }

    /**
     * Iterates the day starts after from, up to and including to.
     */
    public static class DailyVisitDateIterator implements Iterator<Date>
    {
        private final Calendar next = Calendar.getInstance();
        private final Date to;

        public DailyVisitDateIterator(Date from, Date to)
        {
            this.to = to;
            next.setTime(truncateToDay(from));
            // The first value is the day after from: a from at 22:00 on day D gives 00:00 on day
            // D+1, never D itself.
            next.add(Calendar.DAY_OF_MONTH, 1);
        }

        @Override
        public boolean hasNext() {
            // The end is inclusive: a to that falls exactly on a midnight yields that midnight,
            // and a to before the first midnight gives an empty iteration.
            return !next.getTime().after(to);
        }

        @Override
        public Date next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Calendar.getTime returns a new Date, so advancing the calendar on the next line
            // leaves the returned value unchanged.
            Date date = next.getTime();
            next.add(Calendar.DAY_OF_MONTH, 1);
            return date;
        }
    }
}
