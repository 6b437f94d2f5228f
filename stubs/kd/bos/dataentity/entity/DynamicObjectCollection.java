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

    /** A row added without a seq gets the next one; seq is kept as it is when rows go. */
    private void adopt(DynamicObject row, int seq) {
        if (parent != null) {
            row.setParent(parent);
        }
        if (row.getInt("seq") == 0) {
            row.getValues().put("seq", seq);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size() + 1);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index + 1);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
