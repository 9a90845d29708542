// Stand-in for the host framework's string and number helpers.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.UUID;

public class Utils {

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(java.util.Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static String encode(String text, String charset) {
        return URLEncoder.encode(text == null ? "" : text, Charset.forName(charset));
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The value with its decimals cut off. */
    public static double trunc(double value) {
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** The text made safe inside a quoted SQL string: backslashes and quotes doubled. */
    public static String safeString(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "''");
    }

    public static boolean isNumeric(String text) {
        if (isEmpty(text))
            return false;
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A new GUID in braces, upper case: {XXXXXXXX-XXXX-...}. */
    public static String newGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /** Rounds half up to as many decimals as the scale's size (-2 and 2: two decimals). */
    public static double roundTo(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return new BigDecimal(Double.toString(value)).setScale(Math.abs(scale), RoundingMode.HALF_UP).doubleValue();
    }

    /** The smallest whole number not below the value. */
    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    /** Formats with a DecimalFormat pattern such as "0.##" or "#,##0.00". */
    public static String formatFloat(String pattern, double value) {
        return new DecimalFormat(pattern).format(value);
    }

    /** Substring by 1-based start and length, like Pascal's Copy. */
    public static String copy(String text, int start, int length) {
        if (text == null || start > text.length())
            return "";
        int begin = Math.max(start - 1, 0);
        return text.substring(begin, Math.min(text.length(), begin + length));
    }

    /** 1-based position of sub in text; 0 when absent, like Pascal's Pos. */
    public static int pos(String sub, String text) {
        return text.indexOf(sub) + 1;
    }

    public static String replace(String text, String from, String to) {
        return text.replace(from, to);
    }

    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}
