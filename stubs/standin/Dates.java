// Stand-in for the host platform's date values: scenario data holds dates as text, read here as Dates.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Dates {
    private Dates() {
    }

    /** A Date as it is, or one read from "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm:ss") text; null stays null. */
    public static Date parse(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
