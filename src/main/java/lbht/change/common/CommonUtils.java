/*
 * Emptiness test for the change module: null first, then each value kind in turn.
 */
package lbht.change.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 变更模块通用工具
 */
public class CommonUtils {

    /**
     * True for null, a blank string, and an empty array, collection or map.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Whitespace-only text counts as empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            // Array.getLength also handles primitive arrays, which cannot be cast to Object[].
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
