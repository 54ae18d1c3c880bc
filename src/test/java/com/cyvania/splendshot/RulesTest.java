/*
 * Checks the app's formatting rules directly: size labels from ScreenshotItem, relative date and
 * time labels from the app's DateLabelFormatter, and decimal formatting and fallback parsing from
 * its NumberParser.
 */
package com.cyvania.splendshot;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.cyvania.utils.DateLabelFormatter;
import com.cyvania.utils.NumberParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final SplendshotApp app = (SplendshotApp) RuntimeEnvironment.getApplication();

    /**
     * Builds an item holding only a size, to read the label that the gallery rows show.
     */
    String sizeText(long size) {
        ScreenshotItem item = new ScreenshotItem();
        item.size = size;
        return item.getSizeText(app);
    }

    @Test
    public void sizeLabelsChangeUnitAndDecimalsAtTheirBounds() {
        // Zero reads "-". Below 10 units two decimals are shown, below 100 one, and then none:
        // 10229 / 1024 ≈ 9.989 gives "9.99 kB", 10240 gives "10.0 kB", and 102400 gives "100 kB".
        assertEquals("-", sizeText(0));
        assertEquals("1023 B", sizeText(1023));
        assertEquals("1.00 kB", sizeText(1024));
        assertEquals("9.99 kB", sizeText(10229));
        assertEquals("10.0 kB", sizeText(10240));
        assertEquals("100 kB", sizeText(102400));
        assertEquals("1.00 MB", sizeText(1024L * 1024));
        assertEquals("10.0 MB", sizeText(10L * 1024 * 1024));
        assertEquals("100 MB", sizeText(100L * 1024 * 1024));
        assertEquals("1.00 GB", sizeText(1024L * 1024 * 1024));
        assertEquals("100 GB", sizeText(100L * 1024 * 1024 * 1024));
    }

    @Test
    public void dateLabelsAreRelativeNearTodayAndTimeFollowsTheClockSetting() {
        DateLabelFormatter formatter = app.dateFormatter;
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        // The formatter's own relative words are lowercase here; only near days get a word, and
        // other dates are written out.
        assertEquals("yesterday", formatter.formatRelativeDate(now - day, false, false));
        assertEquals("today", formatter.formatRelativeDate(now, false, true));
        assertEquals("tomorrow", formatter.formatRelativeDate(now + day, false, false));

        // Month 2 is March because GregorianCalendar counts months from 0.
        long march7 = new GregorianCalendar(2020, 2, 7, 15, 5).getTimeInMillis();
        assertEquals("Mar 7, 2020", formatter.formatRelativeDate(march7, false, false));
        assertEquals("Sat, Mar 7, 2020, 3:05 PM", formatter.formatRelativeDate(march7, true, true));
        // The time format follows the system 12/24 setting, so this comes after the 12-hour
        // assertion above; switching to "24" turns 3:05 PM into 15:05.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("15:05", formatter.formatTime(march7));
    }

    @Test
    public void numbersFormatWithClampedDecimalsAndParseWithFallbacks() {
        NumberParser parser = app.numberParser;
        assertEquals("3.14", NumberParser.formatDecimal(3.14159, 2));
        // A negative decimal count is expected to act like zero, giving "3".
        assertEquals("3", NumberParser.formatDecimal(3.14159, -1));
        // Null, empty and partly numeric text such as "12a" all give the fallback.
        assertEquals(7, parser.parseIntOr(null, 7));
        assertEquals(7, parser.parseIntOr("", 7));
        assertEquals(7, parser.parseIntOr("12a", 7));
        assertEquals(12, parser.parseIntOr("12", 7));
        assertEquals(7L, parser.parseLongOr("x", 7L));
        assertEquals(12L, parser.parseLongOr("12", 7L));
    }
}
