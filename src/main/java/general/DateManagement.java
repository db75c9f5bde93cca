package general;

import exceptions.ExceptionManager;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Local date-time helpers over Joda-Time.
 */
public class DateManagement
{
    /**
     * Formats the date with a Joda pattern; "" for a null date.
     */
    public static String ConverToString(DateTime date, String pattern)
    {
        return date == null ? "" : date.toString(pattern);
    }

    /**
     * A local date-time; month is 1-12.
     */
    public static DateTime LocalConvertToDate(int year, int month, int day, int hour, int minute, int second, int millis)
    {
        return new DateTime(year, month, day, hour, minute, second, millis);
    }

    public static DateTime LocalDateNow()
    {
        return DateTime.now();
    }

    /**
     * Parses a server date ("yyyy-MM-ddTHH:mm:ss", or with a space instead of the T, seconds
     * optional) as local time; null when the text cannot be read.
     */
    public static DateTime LocalDate(String text)
    {
        try
        {
            return LocalDateTime.parse(text.trim().replace(' ', 'T')).toDateTime();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, "DateManagement", "LocalDate");
            return null;
        }
    }

    /**
     * Epoch milliseconds of LocalDate(text); 0 when the text cannot be read.
     */
    public static long LocalDateLong(String text)
    {
        DateTime date = LocalDate(text);
        return date == null ? 0 : date.getMillis();
    }
}
