// Stand-in for the host platform's set of converted records, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        List<ExtendedDataEntity> list = byKey.get(entityKey);
        if (list == null) {
            list = new ArrayList<>();
            byKey.put(entityKey, list);
        }
        list.add(entity);
    }

    /** The records held under that entity key; empty when none. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = byKey.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
