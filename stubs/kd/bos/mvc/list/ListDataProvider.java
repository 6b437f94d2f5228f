// Stand-in for the host platform's list data provider: the stored records of the list's entity that pass its
// filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entity;
    private final List<QFilter> filters = new ArrayList<>();

    /** Ties the provider to its list (done by the list view). */
    public void bind(String entity, List<QFilter> listFilters) {
        this.entity = entity;
        filters.clear();
        filters.addAll(listFilters);
    }

    /** Rows {@code start} .. {@code start + limit - 1} (all from {@code start} when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        int index = 0;
        for (DynamicObject obj : standin.Store.list(entity)) {
            boolean pass = true;
            for (QFilter f : filters) {
                pass = pass && f.test(obj);
            }
            if (pass && index++ >= start && (limit < 0 || rows.size() < limit)) {
                rows.add(obj);
            }
        }
        return rows;
    }
}
