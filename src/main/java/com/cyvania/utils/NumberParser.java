/*
 * Small numeric helpers: locale-aware fixed-decimal formatting, and int or long parsing that
 * returns a default instead of throwing.
 */
package com.cyvania.utils;

import java.util.Locale;
import java.util.Random;

public class NumberParser
{
    private Random random = new Random(System.currentTimeMillis());

    public static String formatDecimal(double value, int decimals)
    {
        try
        {
            // Negative counts become 0. E.g. (3.14159, 2) builds "%.2f" and gives "3.14", with the
            // locale's decimal separator.
            int decimalPlaces = decimals > 0 ? decimals : 0;
            String pattern = "%." + decimalPlaces + "f";
            return String.format(Locale.getDefault(), pattern, value);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return value + "";
        }
    }

    public int parseIntOr(String s, int defValue)
    {
        int result;
        // Null, non-numeric or out-of-range input all yield defValue; e.g. "2147483648" exceeds
        // the int range.
        try { result = Integer.parseInt(s); } catch (Exception ex) { result = defValue; };
        return result;
    }

    public long parseLongOr(String s, long defValue)
    {
        long result;
        try { result = Long.parseLong(s); } catch (Exception ex) { result = defValue; };
        return result;
    }
}
