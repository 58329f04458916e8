/*
 * Date helpers: a calendar-day comparison in the default time zone, and time and date strings in
 * the user's format for a given zone.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // The year is compared too, because the day-of-year number alone repeats in every year.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // The format follows the user's setting from the context, but the time is shown in the
        // given zone instead of the default one.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
