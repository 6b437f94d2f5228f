// Stand-in for the host platform's entry rows: a list of records that knows its parent and numbers rows by seq.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection() {
        this(new DynamicObjectType("rows"), null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    private void adopt(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
    }

    private void renumber() {
        for (int i = 0; i < size(); i++) {
            get(i).getValues().put("seq", i + 1);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        super.add(row);
        renumber();
        return true;
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
        renumber();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        renumber();
        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> rows) {
        boolean removed = super.removeAll(rows);
        renumber();
        return removed;
    }
}
