package com.cyvania.utils;

import java.util.Locale;

public class TextFormatter
{
    /**
     * Gives the text with its first letter in upper case: "today, 3:05 PM" gives "Today, 3:05 PM".
     */
    public String format(String text)
    {
        if (text.length() == 0)
            return text;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }
}
