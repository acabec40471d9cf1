/*
 * Parses, reformats and compares date-time text through a set of shared SimpleDateFormat patterns,
 * all fixed to Locale.US so that month and day names stay English on any device. Several helpers
 * turn text in a source pattern into an output pattern and return "" on failure instead of
 * throwing. stdFullSdf (yyyy-MM-dd HH:mm:ss) is the common form read by parseTimeString,
 * isInTimeInterval and getNextRoundTime, and written by formatGMTTime. Formatters run in the
 * device's default time zone, except sdfGMT, which getGMTTime sets to GMT before each use.
 */
package com.evrinix.trandr.tool;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil
{
    private final static String TAG = "DateTimeUtil";

    public static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    public static SimpleDateFormat stdSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfOut = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    public static SimpleDateFormat ymOut = new SimpleDateFormat("MMM dd", Locale.US);
    public static SimpleDateFormat stdUtc =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static SimpleDateFormat stdFullSdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat stdPartSdf = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    public static SimpleDateFormat msgTimeSdf = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat msgTimeFullSdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
    public static SimpleDateFormat sdfGMT = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    public static final long MINUTE_SECONDS = 60;

    /**
     * Check if the date1 is the same date with date2 (Only check day but exclude time).
     */
    public static boolean isSameDate(Date date1, Date date2)
    {
        // Fields are read in the default time zone, so two instants on the same UTC day can still
        // differ here. A null argument gives false.
        if(date1 != null && date2 != null)
        {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);

            boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
            boolean isSameMonth = isSameYear && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
            boolean isSameDay = isSameMonth && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

            return isSameDay;
        }
        return false;
    }

    /**
     * Both strings must be in stdFullSdf form; an unparseable one becomes null, and empty() on a
     * Date is only a null check, so the result is false. The gap must be strictly below the limit:
     * two times 30 s apart with a limit of 30000 ms give false.
     */
    public static boolean isInTimeInterval(String time1, String time2, int timeIntervalMills) {
        Date date1 = parseTimeString(time1);
        Date date2 = parseTimeString(time2);
        if( CommonUtil.empty(date1) || CommonUtil.empty(date2) ) {
            return false;
        }
        long interval = Math.abs(date1.getTime() - date2.getTime());
        if(interval < timeIntervalMills) {
            return true;
        }
        return false;
    }

    /**
     * A slash after the first character selects MM/dd/yyyy, and anything else selects yyyy-MM-dd.
     * The result is in MMM dd, yyyy form, and any failure, including null input, returns "".
     */
    public static String toStandardDateFormat(String sDate)
    {
        String result = "";
        try {
            Date startDate = null;
            if(sDate.indexOf("/") > 0) {
                startDate = sdf.parse(sDate);
            } else {
                startDate = stdSdf.parse(sDate);
            }
            result = sdfOut.format(startDate);
        } catch (Exception e) {
        }

        return result;
    }

    public static String utcTimeFormat(long timeInMills, SimpleDateFormat dateFormat) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeInMills);
        return dateFormat.format(calendar.getTime());
    }

    public static String utcTime2Std(String utcTime)
    {
        return timeFormat(utcTime, stdUtc, sdfOut);
    }

    public static String utcTime2ym(String utcTime)
    {
        return timeFormat(utcTime, stdUtc, ymOut);
    }

    /**
     * timeStr must not be null, since the offset is cut before the try. The text is cut off at a +
     * found after its second character. Other trailing text, such as Z, is left in, which
     * DateFormat.parse(String) accepts because it stops where the pattern ends. A failed parse is
     * logged and gives "".
     */
    public static String timeFormat(String timeStr, SimpleDateFormat src,
                                    SimpleDateFormat dest)
    {
        String time = "";

        // Drop a trailing time zone offset such as "+08:00"
        String source = timeStr;
        if (source.indexOf("+") > 1)
            source = source.substring(0, source.indexOf("+"));

        try
        {
            Date d = src.parse(source);
            time = dest.format(d);
        } catch (Exception e)
        {
            Log.d("parse UTC time", "failed to parse time string: " + timeStr);
        }

        return time;
    }

    /**
     * replaceAll treats its argument as a regex and replaces every T and Z in the text, not only
     * the separator and the suffix. So the form with T between date and time and a trailing Z
     * becomes date, space, time.
     */
    public static String fullTime2Std(String utcTime)
    {
        return utcTime.replaceAll("T", " ").replaceAll("Z", "");
    }

    /**
     * Sets the shared sdfGMT to GMT on every call, so the output is the GMT wall time of date
     * whatever the device zone. Null gives "".
     */
    public static String getGMTTime(Date date) {
        if(date == null) {
            return "";
        }
        sdfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdfGMT.format(date);
    }

    public static String fromTimestamp(long timestamp, SimpleDateFormat dateFormat)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Reads the text as GMT and writes it with stdFullSdf in the device zone, so a time of
     * 10:00:00 GMT becomes 12:00:00 on a device two hours ahead. Parsing uses a new default-locale
     * formatter on each call. On failure the text is returned with its T and Z already replaced.
     */
    public static String formatGMTTime(String sTime)
    {
        String temp = fullTime2Std(sTime);
        String gmtTime = "";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = fmt.parse(temp);
            gmtTime = getFormatTime(d, stdFullSdf);
        } catch (Exception e)
        {
            gmtTime = temp;
        }

        return gmtTime;
    }

    public static String getFormatTime(Date date, SimpleDateFormat fmt)
    {
        if(date == null) return "";
        return fmt.format(date);
    }

    /**
     * Empty text, including the literal null, returns null without logging. A parse failure is
     * logged and also returns null, so callers must handle null.
     */
    public static Date parseTimeString(String timeString) {
        if( CommonUtil.empty(timeString) ) {
            return null;
        }
        Date date = null;
        try {
            date = stdFullSdf.parse(timeString);
        } catch (Exception ex) {
            Log.e("DateUtil", ex.getMessage(), ex); // ignore the exception
        }

        return date;
    }

    /**
     * Returns seconds, not milliseconds. With atTomorrow it counts from now to 23:59:59 of the
     * current day, so at 23:00:00 it gives 3599. Otherwise it is 60 minus the whole seconds since
     * lastPlayTime, a millisecond timestamp: 20 s ago gives 40, and 90 s ago gives -30. A
     * lastPlayTime of 0 or less gives 60, and so does a failure to build the end-of-day time.
     */
    public static long getNextRoundTime(long lastPlayTime, boolean atTomorrow) {
        Calendar calendar = Calendar.getInstance();
        long roundTime;
        if(atTomorrow) {
            // Calculate for tomorrow
            try {
                long now = calendar.getTimeInMillis();
                String dateFormat = DateTimeUtil.stdSdf.format(calendar.getTime()) + " 23:59:59";
                Date tomorrow = DateTimeUtil.stdFullSdf.parse(dateFormat);
                roundTime = (tomorrow.getTime() - now) / 1000;
            } catch (Exception ex) {
                Log.e("DateTimeUtil", "Failed to get next play round time.", ex);
                roundTime = DateTimeUtil.MINUTE_SECONDS;
            }
        } else {
            // Calculate the next play round time
            if( lastPlayTime > 0) {
                roundTime = DateTimeUtil.MINUTE_SECONDS - (calendar.getTimeInMillis() - lastPlayTime) / 1000;
            } else {
                roundTime = DateTimeUtil.MINUTE_SECONDS;
            }
        }
        return roundTime;
    }
}
