// Stand-in for the host platform's resource texts: returns the text it is given, formatted with the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    /** "{0}" placeholders are filled MessageFormat-style, "%s" ones String.format-style. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            return MessageFormat.format(text.replace("'", "''"), args);
        }
        return String.format(text, args);
    }
}
