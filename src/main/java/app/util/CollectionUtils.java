/*
 * Null-safe emptiness check for any Collection, treating null the same as empty.
 */
package app.util;

import java.util.Collection;

public class CollectionUtils {
    /**
     * 判断给定的集合对象是否为null或者没有元素
     */
    public static boolean isNullOrEmpty(Collection col) {
        return col == null || col.isEmpty();
    }
}
