/*
 * Turns timestamps into display strings: year-month-day dates, times in 12- or 24-hour form
 * following the device setting, and relative labels that replace nearby dates with localized
 * yesterday, today and tomorrow words. The Context constructor loads those labels from resources;
 * the no-argument constructor leaves them empty and the context null.
 */
package com.cyvania.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.cyvania.common.AppResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateLabelFormatter
{
    /**
     * Matches text holding digits, a colon, digits, optional spaces and a lowercase am or pm, e.g.
     * "at 9:05 pm"; the 24-hour pattern drops the am/pm part.
     */
    public static String TIME_PATTERN_12H = "([^0-9])*([0-9]+):([0-9]+)([ ]*)(am|pm)(.)*";
    public static String TIME_PATTERN_24H = "([^0-9])*([0-9]+):([0-9]+)(.)*";

    String yesterdayLabel = "";
    String todayLabel = "";
    String tomorrowLabel = "";
    Context context = null;

    public DateLabelFormatter() {}

    public DateLabelFormatter(Context context)
    {
        this.context = context;
        yesterdayLabel = context.getResources().getString(AppResources.string.yesterday);
        todayLabel = context.getResources().getString(AppResources.string.today);
        tomorrowLabel = context.getResources().getString(AppResources.string.tomorrow);
    }

    public String formatDate(long timeInMillis)
    {
        // Zero-padded year-month-day, used for display and as the comparison key in
        // formatRelativeDate.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dt.format(timeInMillis);
    }

    public String formatTime(long timeInMillis)
    {
        boolean is24h = DateFormat.is24HourFormat(context);
        // "H:mm" gives 21:05, and "h:mm a" gives 9:05 with the locale's AM/PM marker.
        String timePattern = is24h ? "H:mm" : "h:mm a";
        SimpleDateFormat dt = new SimpleDateFormat(timePattern);
        return "" + dt.format(timeInMillis);
    }

    public String formatRelativeDate(long timeInMillis, boolean forceTime, boolean forceWeekday)
    {
        String result = "", dayOfWeek = "";
        long nowInMillis = System.currentTimeMillis();

        String textYmd = formatDate(timeInMillis);
        // The neighbouring days are found by stepping one calendar day from now, so a 23- or
        // 25-hour day is stepped over whole, then reduced to local calendar-day strings.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(nowInMillis);
        day.add(Calendar.DATE, -1);
        String textYesterday = formatDate(day.getTimeInMillis());
        String textToday = formatDate(nowInMillis);
        day.add(Calendar.DATE, 2);
        String textTomorrow = formatDate(day.getTimeInMillis());

        // Comparing day strings matches any time on that calendar day, e.g. 00:01 and 23:59 today
        // both get todayLabel.
        if (textYmd.equalsIgnoreCase(textYesterday))
            result += yesterdayLabel;
        else if (textYmd.equalsIgnoreCase(textToday))
            result += todayLabel;
        else if (textYmd.equalsIgnoreCase(textTomorrow))
            result += tomorrowLabel;
        else
        {
            // The weekday prefix appears only for dates outside the three labelled days.
            if (forceWeekday)
            {
                SimpleDateFormat dt2 = new SimpleDateFormat("E");
                dayOfWeek = "" + dt2.format(timeInMillis);
                dayOfWeek += ", ";
            }
            // The medium-style date follows the default locale.
            result += dayOfWeek + SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(timeInMillis);
        }
        // The time is appended after a comma, even after a relative label.
        if (forceTime)
            return result + ", " + formatTime(timeInMillis);
        return result;
    }
}
