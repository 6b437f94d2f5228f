// Stand-in for the host platform's database: records in memory by entity and id, handed out as copies.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new LinkedHashMap<>();
    /**
     * Ids here come from an in-memory counter that starts again from this fixed value in each run,
     * unlike the platform, which takes long ids from its own id generator.
     */
    private static final AtomicLong IDS = new AtomicLong(900000000L);
    private static final Set<String> CHANGED = new LinkedHashSet<>();

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        RECORDS.clear();
        Bindings.clearTypes();
        CHANGED.clear();
    }

    /** Stores a copy of the record (ids given where missing, rows numbered by seq, references kept as ids). */
    public static synchronized Object save(DynamicObject obj) {
        giveIds(obj);
        DynamicObject stored = normalise(obj);
        stored.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setFromDatabase(true);
        String entity = obj.getDataEntityType().getName();
        Object id = key(obj.getPkValue());
        RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, stored);
        CHANGED.add(entity + "#" + id);
        return obj.getPkValue();
    }

    private static void giveIds(DynamicObject obj) {
        if (key(obj.getPkValue()) == null || Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.getValues().put("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.getValues().put("seq", ++seq);
                    giveIds(row);
                }
            }
        }
    }

    private static DynamicObject normalise(DynamicObject obj) {
        DynamicObject c = obj.copy();
        for (Map.Entry<String, Object> e : c.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    rows.set(i, normalise(rows.get(i)));
                }
            } else if (v instanceof DynamicObject && isRecord((DynamicObject) v)) {
                e.setValue(key(((DynamicObject) v).getPkValue()));
            }
        }
        return c;
    }

    private static boolean isRecord(DynamicObject obj) {
        Object id = key(obj.getPkValue());
        return id != null && find(id) != null;
    }

    static Object key(Object id) {
        if (id instanceof DynamicObject) { // a long id field that get() read as the record it names
            return key(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        Map<Object, DynamicObject> byId = RECORDS.get(entity);
        DynamicObject obj = byId == null ? null : byId.get(key(id));
        return obj == null ? null : obj.copy();
    }

    public static synchronized DynamicObject find(Object id) {
        Object k = key(id);
        for (Map<Object, DynamicObject> byId : RECORDS.values()) {
            DynamicObject obj = byId.get(k);
            if (obj != null) {
                return obj.copy();
            }
        }
        return null;
    }

    public static synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        Map<Object, DynamicObject> byId = RECORDS.get(entity);
        if (byId != null) {
            for (DynamicObject obj : byId.values()) {
                all.add(obj.copy());
            }
        }
        return all;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> byId = RECORDS.get(entity);
        boolean removed = byId != null && byId.remove(key(id)) != null;
        if (removed) {
            CHANGED.add(entity + "#" + key(id) + " deleted");
        }
        return removed;
    }

    /** The records changed since the last call, as "entity#id" (with " deleted" for removals). */
    public static synchronized List<String> drainChanges() {
        List<String> changes = new ArrayList<>(CHANGED);
        CHANGED.clear();
        return changes;
    }

    /** The value at a dotted path; through an entry, the value of its first row. */
    public static Object path(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Every value at a dotted path: one per entry row (or multi-value row) passed through. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return out;
        }
        collect(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] parts, int i, List<Object> out) {
        if (i == parts.length) {
            out.add(cur);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, parts, i, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        collect(obj.get(parts[i]), parts, i + 1, out);
    }
}
