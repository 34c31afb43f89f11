/*
 * Parses and formats ISO-8601-style timestamps using four shared SimpleDateFormat patterns.
 * Parsing tries each pattern in order until one fits, and formatting always uses the first
 * pattern. The two methods that touch the shared formats are static synchronized, so they lock on
 * the class.
 */
package app.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
    /**
     * SimpleDateFormat is not thread-safe, and these instances are shared across all callers, so
     * parseCalendar and formatDate use them one thread at a time.
     */
    private static final SimpleDateFormat[] FORMATS = { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("en", "US")),  //2011-12-12T18:39:20.446+0000
                                                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US")),      //2011-12-13T18:39:20+0000
                                                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("en", "US")), //2011-12-13T18:39:20.446Z
                                                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en", "US"))     //2011-12-13T18:39:20Z
                                                      };

    static
    {
        // Patterns 2 and 3 match a literal Z with no offset, so they need UTC set explicitly;
        // patterns 0 and 1 read the zone from the +0000 style offset.
        FORMATS[2].setTimeZone(TimeZone.getTimeZone("UTC"));
        FORMATS[3].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static synchronized Calendar parseCalendar(String dateStr) throws ParseException
    {
        ParseException last = null;
        // Example: "2011-12-13T18:39:20+0000" fails pattern 0, which expects ".SSS" after the
        // seconds, and then matches pattern 1.
        for (SimpleDateFormat format : FORMATS)
        {
            try
            {
                Date d = format.parse(dateStr);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                return cal;
            }
            catch (ParseException e)
            {
                /* Try the next format */
                last = e;
            }
        }
        // FORMATS is never empty, so reaching this line means every pattern failed and last holds
        // the last pattern's exception.
        throw last;
    }

    public static Date parseDate(String dateStr) throws ParseException
    {
        // Null and empty input give null instead of a ParseException; any other text goes through
        // parseCalendar.
        if (dateStr == null || dateStr.isEmpty())
        {
            return null;
        }

        return parseCalendar(dateStr).getTime();
    }

    public static String toSafeString(Date d)
    {
        try
        {
            return d != null ? d.toString() : "null";
        }
        catch (Throwable t)
        {
            // Falls back to the pattern-0 text if Date.toString throws.
            return formatDate(d);
        }
    }

    public static synchronized String formatDate(Date date)
    {
        if (date == null)
        {
            return "null";
        }

        try
        {
            return FORMATS[0].format(date);
        }
        catch (Throwable t)
        {
            // If formatting the given date throws, the current time is formatted instead; if that
            // also fails, a fixed epoch string is returned.
            Date safeDate = new Date(System.currentTimeMillis());
            try
            {
                return FORMATS[0].format(safeDate);
            }
            catch (Throwable ignored)
            {
                return "1970-01-01T00:00:00.000-0000";
            }
        }
    }
}
