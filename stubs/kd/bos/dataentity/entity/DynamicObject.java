// Stand-in for the host platform's record: an entity name and a map of property values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public static DynamicObject create(String entityName) {
        return new DynamicObject(standin.Bindings.mainType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    /**
     * Any key is accepted here and is added to the type the first time a record is given it,
     * whereas the platform's DynamicObject checks the key against the entity's fixed metadata and
     * throws for a property that the type does not declare.
     */
    public void set(String key, Object value) {
        type.register(key, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key, value);
    }

    /**
     * A Long that is the id of a stored record (key other than "id", or a source-bill id field
     * "...billid", which holds a plain id) reads as that record; a text
     * "yyyy-MM-dd" (or with " HH:mm:ss") reads as a Date, as a date field does.
     */
    public Object get(String key) {
        // A key that was never set reads as null in this stub, while the platform throws for a
        // property that the type lacks.
        Object v = values.get(key);
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return getDate(key);
        }
        if (v instanceof Long && !"id".equals(key) && !key.endsWith("billid") && ((Long) v) != 0L && !type.getName().startsWith("query:")) {
            DynamicObject ref = Store.find(v);
            if (ref != null) {
                values.put(key, ref);
                return ref;
            }
        }
        return v;
    }

    /** A dotted key that is not a property of its own ("ref.id") reads through the reference. */
    private Object raw(String key) {
        Object v = key.indexOf('.') > 0 && !values.containsKey(key) ? Store.path(this, key) : values.get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    public String getString(String key) {
        Object v = raw(key);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = raw(key);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public long getLong(String key) {
        Object v = raw(key);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = raw(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return standin.Dates.parse(raw(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(key), this);
            values.put(key, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String key) {
        Object v = values.get(key);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** A deep copy: entries are copied, referenced records are kept as they are. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            c.values.put(e.getKey(), v);
        }
        c.state.setFromDatabase(state.getFromDatabase());
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
