// Stand-in for the host platform's query filter: a condition on a dotted property path, joined by and,
// tested against records in memory. An entry condition holds when a row matches; a reference compares by id.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import standin.Store;

/**
 * The platform's QFilter is translated into SQL and run by the database. Here each condition is
 * checked in Java against loaded records. So null handling, type coercion and string matching
 * follow the rules in same, compare and matches below, not the database's.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the record meets this condition and its joined ones, read left to right. */
    public boolean test(DynamicObject row) {
        boolean ok = holds(row);
        for (Object[] nest : nests) {
            ok = ok && ((QFilter) nest[1]).test(row);
        }
        return ok;
    }

    private boolean holds(DynamicObject row) {
        List<Object> found = Store.values(row, property);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            // The pattern becomes a Java regular expression that must match the whole text. A
            // character that regex treats specially, such as a dot or a bracket, works as regex
            // here, while SQL LIKE takes it literally.
            case "like":
                return v != null && plain(v).toString().matches(
                        plain(value).toString().replace("%", ".*").replace("_", "."));
            case "is not null":
                return v != null && !"".equals(plain(v));
            // Only the operators listed above are evaluated. Any other operator, such as "is null"
            // or "not like", throws here, while the platform's filter accepts them.
            default:
                throw new IllegalArgumentException("operator not handled by the stand-in: " + cp);
        }
    }

    private boolean inValues(Object v) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? toList((long[]) value) : Arrays.asList(value);
        for (Object o : list) {
            if (same(v, o)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> toList(long[] values) {
        List<Object> list = new ArrayList<>();
        for (long l : values) {
            list.add(l);
        }
        return list;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a) || Long.valueOf(0).equals(a))
                    && (b == null || "".equals(b) || Long.valueOf(0).equals(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b)) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            return standin.Dates.parse(a).compareTo(standin.Dates.parse(b));
        }
        if (number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b));
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + shown);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
