package io.cana.steam.common.utils;

/**
 * @description: String Util
 */
public class StringUtil {

    /**
     * check string is not blank
     *
     * @param text string
     * @return true if text holds a character other than white space
     */
    public static boolean notBlank(String text) {
        return null != text && !text.isBlank();
    }
}
