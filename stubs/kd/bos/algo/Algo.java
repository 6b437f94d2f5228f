// Stand-in for the host platform's data-set engine: builds a data set from in-memory inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Algo {
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        List<Row> rows = new ArrayList<>();
        for (Input in : inputs) {
            for (Map<String, Object> values : in.rows()) {
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }
}
