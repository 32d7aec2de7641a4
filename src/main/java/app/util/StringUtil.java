/*
 * Treats null, the empty string and the text "null" in any letter case as empty.
 */
package app.util;

/**
 * 字符串处理相关
 */

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0 || str.equalsIgnoreCase("null");
    }
}
