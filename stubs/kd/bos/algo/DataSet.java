// Stand-in for the host platform's in-memory data set: rows that can be selected with simple expressions,
// grouped and iterated.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {
    final List<Row> rows;

    DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet(Iterable<DynamicObject> records) {
        this.rows = new ArrayList<>();
        for (DynamicObject obj : records) {
            Map<String, Object> values = new LinkedHashMap<>(obj.getValues());
            values.remove("seq");
            rows.add(new Row(values));
        }
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The rows are held in memory: nothing to release. */
    public void close() {
    }

    /** Sorted by the given columns ("a, b desc"), when any. */
    public DataSet orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return this;
        }
        List<Row> sorted = new ArrayList<>(rows);
        String[] keys = orderBy.split(",");
        for (int i = keys.length - 1; i >= 0; i--) {
            final String[] words = keys[i].trim().split("\\s+");
            Comparator<Row> byKey = (a, b) -> compare(find(a, words[0]), find(b, words[0]));
            sorted.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byKey.reversed() : byKey);
        }
        return new DataSet(sorted);
    }

    private static Object find(Row row, String key) {
        if (row.values().containsKey(key)) {
            return row.get(key);
        }
        return row.get(key.substring(key.lastIndexOf('.') + 1));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Each field is a column name or an expression (+ - * /, parentheses, Year(), Month()) with an alias. */
    public DataSet select(String[] fields) {
        List<Row> out = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                String f = field.trim();
                int cut = aliasAt(f);
                String expr = cut < 0 ? f : f.substring(0, cut).trim();
                String alias = cut < 0 ? f : f.substring(cut).trim().replaceFirst("(?i)^as\\s+", "");
                values.put(alias, new Expr(expr, row).value());
            }
            out.add(new Row(values));
        }
        return new DataSet(out);
    }

    private static int aliasAt(String f) {
        int depth = 0;
        for (int i = f.length() - 1; i > 0; i--) {
            char c = f.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(') {
                depth--;
            } else if (c == ' ' && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** A tiny evaluator for the select expressions the callers write. */
    private static final class Expr {
        private final String s;
        private final Row row;
        private int pos;

        Expr(String s, Row row) {
            this.s = s;
            this.row = row;
        }

        Object value() {
            Object v = sum();
            return v;
        }

        private void skip() {
            while (pos < s.length() && s.charAt(pos) == ' ') {
                pos++;
            }
        }

        private Object sum() {
            Object v = product();
            for (skip(); pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-'); skip()) {
                char op = s.charAt(pos++);
                BigDecimal b = num(product());
                v = op == '+' ? num(v).add(b) : num(v).subtract(b);
            }
            return v;
        }

        private Object product() {
            Object v = atom();
            for (skip(); pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/'); skip()) {
                char op = s.charAt(pos++);
                BigDecimal b = num(atom());
                v = op == '*' ? num(v).multiply(b) : num(v).divide(b, 10, RoundingMode.HALF_UP);
            }
            return v;
        }

        private Object atom() {
            skip();
            if (s.charAt(pos) == '(') {
                pos++;
                Object v = sum();
                skip();
                pos++;
                return v;
            }
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._".indexOf(s.charAt(pos)) >= 0)) {
                pos++;
            }
            String word = s.substring(start, pos);
            skip();
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                Object arg = sum();
                skip();
                pos++;
                Calendar c = Calendar.getInstance();
                c.setTime(standin.Dates.parse(arg));
                // In this stub only Year() is told apart: any other call name gives the month
                // counted from 1. The platform's engine evaluates each function by its own name.
                return "year".equalsIgnoreCase(word) ? c.get(Calendar.YEAR) : c.get(Calendar.MONTH) + 1;
            }
            if (Character.isDigit(word.charAt(0))) {
                return new BigDecimal(word);
            }
            return row.get(word);
        }

        private static BigDecimal num(Object v) {
            return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }
    }
}
