package com.britedor.util;

public class StringHelper {

    /**
     * match
     *
     * matches a value against a SQL LIKE pattern: '%' stands for any run of
     * characters, '_' for exactly one character
     *
     *
     * @param value String value to test
     * @param pattern String LIKE pattern
     * @return boolean true if the whole value matches the pattern
     */
    public static boolean match(String value, String pattern)
    {
        return match(value, 0, pattern, 0);
    }

    private static boolean match(String value, int v, String pattern, int p)
    {
        while (p < pattern.length())
        {
            char c = pattern.charAt(p);
            if (c == '%')
            {
                // try every possible length for the run
                for (int i = v; i <= value.length(); i++)
                {
                    if (match(value, i, pattern, p + 1))
                    {
                        return true;
                    }
                }
                return false;
            }
            if (v >= value.length() || (c != '_' && c != value.charAt(v)))
            {
                return false;
            }
            v++;
            p++;
        }
        return v == value.length();
    }
}
