// Stand-in for the host platform's string helper: the blank test.
package kd.bos.armor.core.util;

public class StringUtil {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
