// Stand-in for the host platform's start: runs a JSON scenario ("data": records by entity, "steps": what a user
// or the host does) through the project's plug-ins and prints, after each step, what the user would see and the
// records that changed.
package standin;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

public final class Launcher {
    private final PrintStream out;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Launcher(System.out).run(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Loads the scenario's data into a fresh store and runs its steps in order. */
    public void run(JSONObject scenario) {
        Store.clear();
        Ui.drain();
        load(scenario.getJSONObject("data"));
        Store.drainChanges();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; i < (steps == null ? 0 : steps.size()); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                step(step);
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            for (String line : Ui.drain()) {
                out.println("  " + line);
            }
            for (String change : Store.drainChanges()) {
                String[] parts = change.split("[# ]");
                DynamicObject obj = change.endsWith(" deleted") ? null : Store.load(parts[0], Long.valueOf(parts[1]));
                out.println("  changed " + change + (obj == null ? "" : " " + show(obj)));
            }
        }
    }

    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                Store.save(record(entity, records.getJSONObject(i)));
            }
        }
    }

    /** A record from JSON: whole numbers are Longs (ids and references), decimals BigDecimals, arrays entries. */
    public static DynamicObject record(String entity, JSONObject json) {
        DynamicObject obj = DynamicObject.create(entity);
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) v;
                for (int i = 0; i < array.size(); i++) {
                    fill(rows.addNew(), array.getJSONObject(i));
                }
            } else {
                obj.set(key, value(v));
            }
        }
    }

    public static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof JSONObject) {
            return ((JSONObject) v).getLong("id");
        }
        return v;
    }

    private void step(JSONObject step) {
        if (step.containsKey("operation")) {
            List<Object> ids = new ArrayList<>();
            for (Object id : step.getJSONArray("ids")) {
                ids.add(value(id));
            }
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("variables");
            if (vars != null) {
                for (String k : vars.keySet()) {
                    option.setVariableValue(k, vars.getString(k));
                }
            }
            OperationResult result = Operations.run(step.getString("entity"), step.getString("operation"),
                    ids.toArray(), option);
            out.println("  result: " + (result.isSuccess() ? "success" : "failed")
                    + (result.getMessage() == null || result.getMessage().isEmpty() ? "" : " " + result.getMessage()));
            return;
        }
        throw new IllegalArgumentException("unknown step");
    }

    /** A record as compact JSON: references by id, dates as yyyy-MM-dd, entries as arrays. */
    public static String show(DynamicObject obj) {
        return JSON.toJSONString(plain(obj));
    }

    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(plain(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            } else if (v instanceof BigDecimal) {
                v = new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
            } else if (v != null && !(v instanceof Number || v instanceof Boolean || v instanceof String)) {
                v = v.toString();
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
