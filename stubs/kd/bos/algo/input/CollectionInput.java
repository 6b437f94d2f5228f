// Stand-in for the host platform's data-set input over a collection of value arrays.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public CollectionInput(RowMeta meta, Collection<Object[]> data) {
        String[] names = names(meta);
        for (Object[] values : data) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], values[i]);
            }
            rows.add(row);
        }
    }

    private static String[] names(RowMeta meta) {
        return meta.toString().split(",");
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }
}
