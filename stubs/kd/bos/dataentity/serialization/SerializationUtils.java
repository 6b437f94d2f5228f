// Stand-in for the host platform's JSON serialization, done with fastjson; a record is written as its property map.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONStringWithDateFormat(plain(obj), "yyyy-MM-dd");
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** Records become maps (entries as lists of maps, referenced records as their ids). */
    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            return values((DynamicObject) obj);
        }
        return obj;
    }

    /** A record as a map of plain values, nulls kept. */
    public static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(values(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof java.math.BigDecimal) {
                v = new java.math.BigDecimal(((java.math.BigDecimal) v).stripTrailingZeros().toPlainString());
            } else if (v != null && !(v instanceof Number || v instanceof String || v instanceof Boolean
                    || v instanceof java.util.Date)) {
                v = v.toString();
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
