// Stand-in for the host platform's grouping of a data set: one row per key, with sum/avg/max of columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String column) {
        aggregates.add(new String[] {"sum", column});
        return this;
    }

    public GroupbyDataSet avg(String column) {
        aggregates.add(new String[] {"avg", column});
        return this;
    }

    public GroupbyDataSet max(String column) {
        aggregates.add(new String[] {"max", column});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row.get(k));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Row> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> g : groups.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                values.put(keys[i], g.getKey().get(i));
            }
            for (String[] a : aggregates) {
                values.put(a[1], aggregate(a[0], a[1], g.getValue()));
            }
            out.add(new Row(values));
        }
        return new DataSet(out);
    }

    private static Object aggregate(String fn, String column, List<Row> rows) {
        if ("max".equals(fn)) {
            Object best = null;
            for (Row r : rows) {
                if (DataSet.compare(r.get(column), best) > 0) {
                    best = r.get(column);
                }
            }
            return best;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Row r : rows) {
            Object v = r.get(column);
            total = total.add(v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()));
        }
        return "sum".equals(fn) ? total : total.divide(BigDecimal.valueOf(rows.size()), 10, RoundingMode.HALF_UP);
    }
}
