/*
 * Formats message timestamps as text whose detail depends on how many calendar days ago they fall,
 * using pattern strings from the app's resources. init stores the Context in a static field and
 * returns an instance, and formatTimestamp reads that Context, so init must run first. Dates are
 * formatted in the default time zone and locale.
 */
package cynenor.com.cynenor.helper;

import android.content.Context;

import cynenor.com.cynenor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter {
    private static Context context;

    public static DateFormatter init(Context context) {
        DateFormatter.context = context;
        return new DateFormatter();
    }

    public static long currentTimeMillis(){
        return System.currentTimeMillis();
    }

    public String formatTimestamp(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        String format = context.getString(R.string.day_format);
        String weekFormat = context.getString(R.string.week_format) + " "
                + context.getString(R.string.day_format);
        String yearFormat = context.getString(R.string.year_format) + " "
                + context.getString(R.string.day_format);

        // Counts the seconds from the end of today back to timestamp. Measuring from 23:59:59.999
        // makes the buckets follow calendar days: 00:00 today gives 86399 (today), 23:59:59.999
        // yesterday gives 86400 (yesterday), and anything 7 full days before today's end uses the
        // year pattern. A timestamp after today's end gives a negative value and gets the plain
        // day pattern.
        long time = (endOfToday() - timestamp) / 1000;
        if (time >= 7 * 24 * 3600) {
            return formatYearWithPattern(timestamp, yearFormat);
        } else if (time >= 2 * 24 * 3600 && time < 7 * 24 * 3600) {
            return formatWeekWithPattern(timestamp, weekFormat);
        } else if (time >= 24 * 3600 && time < 2 * 24 * 3600) {
            return context.getString(R.string.yesterday)
                    + " " + formatWithPattern(timestamp, format);
        } else {
            return formatWithPattern(timestamp, format);
        }
    }

    private long endOfToday(){
        // 获取获取当前日期的最后时间
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 999);

        return todayEnd.getTime().getTime();
    }

    /**
     * Always uses 24-hour hours and minutes, regardless of the resource patterns.
     */
    public String formatTime(long timestamp) {
        String format = "HH:mm";
        return formatWithPattern(timestamp, format);
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between calls
     * or threads.
     */
    private String formatWithPattern(long timestamp, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(timestamp));
    }

    private String formatWeekWithPattern(long timestamp, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(timestamp));
    }

    private String formatYearWithPattern(long timestamp, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(timestamp));
    }

}
