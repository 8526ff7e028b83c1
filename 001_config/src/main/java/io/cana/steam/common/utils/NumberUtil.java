package io.cana.steam.common.utils;

/**
 * @description: Number Util
 */
public class NumberUtil {

    /**
     * parse long
     *
     * @param text number text
     * @param def  default value if text is no number
     * @return parsed number or default
     */
    public static long toLong(String text, long def) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
