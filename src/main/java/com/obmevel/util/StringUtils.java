package com.obmevel.util;

import java.util.Vector;

/**
 * This is a string utilities class to hold common utilities used by API and
 * implementation.
 */
public class StringUtils
{
    /** empty string used to paint empty cells in the message table */
    public static final String EMPTY_UI_STRING = "  ";

    /**
     * Truncates the passed in string if it's larger than the desired width and
     * returns it.
     *
     * @param  msg
     * @param  width
     * @return String
     */
    public static String truncateString(String msg, int width)
    {
        // msg must not be null and width must not be negative; the result can be three characters
        // longer than width, e.g. ("abcdef", 3) gives "abc...".
        String temp = msg;
        if (temp.length() > width)
        {
            temp = msg.substring(0,width);
            temp = temp + "...";
        }
        return temp;
    }

    /**
     * Given a string and a size, truncate it at that size but leave off
     * the '...' part at the end.
     *
     * @param  msg
     * @param  width
     * @return String
     */
    public static String truncateStringPure(String msg, int width) {
        // Same limits as truncateString, but the result is never longer than width.
        String temp = msg;
        if (temp.length() > width) {
            temp = msg.substring(0,width);
        }
        return temp;
    }

    /**
     * Creates a string from a vector of strings.
     *
     * @param v
     * @return String
     */
    public static String vectorToString(Vector v)
    {
        // An empty vector gives an empty string; null elements are appended as "null".
        String tmp = "";

        for(int i=0;i<v.size();i++)
        {
            tmp += v.elementAt(i);

            if(i<v.size()-1)
            {
                tmp += ", ";
            }
        }

        return tmp;
    }

    /**
     * Generates a fill string of the required length using the required
     * character.
     *
     * @param length
     * @param fillChar
     * @return String
     */
    public static String generateFillString(int length, char fillChar)
    {
        String fillStr = "";

        // A zero or negative length yields an empty string.
        for(int i=0;i<length;i++)
        {
            fillStr += fillChar;
        }

        return fillStr;
    }

    /**
     * Compares two strings to see if they are equal. A null string and an
     * empty string are treated as equal.
     *
     * @param  str1
     * @param  str2
     * @return boolean
     */
    public static boolean compareStrings(String str1, String str2)
    {
        // Two nulls match, null matches only the empty string, and two non-null strings compare
        // case-sensitively.
        return (((str1 == null) && (str2 == null)) ||
            ((str1 != null) && (str2 == null) && (str1.length() == 0)) ||
            ((str2 != null)	&& (str1 == null) && (str2.length() == 0)) ||
            ((str1 != null) && (str2 != null) && (str1.equals(str2))));
    }

    /**
     * Compares two strings for equality while ignoring whitespace and
     * ignoring case differences.
     *
     * @param str1
     * @param str2
     * @return boolean
     */
    public static boolean compareIgnoreSpacesCase(String str1, String str2)
    {
        // commons-lang returns null from deleteWhitespace for null input, so here null only
        // matches null, unlike compareStrings where null matches "".
        return org.apache.commons.lang.StringUtils.equalsIgnoreCase(org.apache
            .commons.lang.StringUtils.deleteWhitespace(str1),
            org.apache.commons.lang.StringUtils.deleteWhitespace(str2));
    }

    /**
     * Returns a string that you can quickly check for null or empty. Returns
     * null if the string is null or empty.
     *
     * @param  str
     * @return String
     */
    public static String getString(String str)
    {
        return (((str != null) && (str.length() > 0)) ? str : null);
    }

    /**
     * Always returns a pure string.  Returns an empty string in
     * the case where the string is null.
     *
     * @param  str
     * @return String
     */
    public static String getPureString(String str) {
        return (str != null) ? str : "";
    }

    /**
     * Generate a properly formatted text string. Centered True means text should
     * be centered. Centered False means text should be left-aligned.
     *
     * @param text
     * @param totalWidth
     * @param centered
     * @return String
     */
    public static String generateFormattedString(String text,int totalWidth,
        boolean centered)
    {
        String displayStr="";

        if(centered)
        {
            // Any odd leftover space goes to the right: "ab" in width 7 gets 2 spaces before and 3
            // after. Text wider than totalWidth comes back unpadded and untruncated, since
            // negative fill lengths give empty strings.
            int numChars = (totalWidth-text.length())/2;
            String numCharsStr = generateFillString(numChars,' ');
            String numRemCharsStr = generateFillString((totalWidth-
                text.length())-numChars,' ');

            displayStr = numCharsStr + text + numRemCharsStr;
        }
        else
        {
            int numRemChars = totalWidth-text.length();
            String numCharsStr = generateFillString(numRemChars,' ');

            displayStr = text + numCharsStr;
        }

        return displayStr;
    }
}
