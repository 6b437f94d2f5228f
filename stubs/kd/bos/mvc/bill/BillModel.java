// Stand-in for the host platform's bill data model: one record on a page. Writing a value or adding or deleting
// rows changes the record and fires the page plug-ins' events.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel implements IDataModel {
    private final String formId;
    private final List<AbstractFormPlugin> plugins;
    private DynamicObject data;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> fieldEntries = new HashMap<>();
    private String lastEntry;

    /** A model over {@code data}, firing its events to {@code plugins} (the page's live list). */
    public BillModel(String formId, DynamicObject data, List<AbstractFormPlugin> plugins) {
        this.formId = formId;
        this.data = data;
        this.plugins = plugins;
    }

    /** Puts another record on the page (after it was reloaded), without events. */
    public void replaceData(DynamicObject obj) {
        data = obj;
        dataChanged = false;
    }

    /** Tells the model that {@code field} is a field of entry {@code entry}. */
    public void hintEntry(String field, String entry) {
        fieldEntries.put(field, entry);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    /** The property the record's type knows by that name, or null. */
    public IDataEntityProperty getProperty(String key) {
        return data.getDataEntityType().getProperties().get(key);
    }

    /**
     * The entry holding {@code field}, or null for a header field: a hint from the caller, else the entry the
     * entity's "entries" binding lists it under, else the entry whose rows (or row type) have it. With
     * {@code headerFirst}, a field the header has stays on the header.
     */
    public String entryOf(String field, boolean headerFirst) {
        if (fieldEntries.containsKey(field)) {
            return fieldEntries.get(field);
        }
        com.alibaba.fastjson.JSONObject entries = standin.Bindings.entity(formId).getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                if (entries.getJSONArray(entry).contains(field)) {
                    return entry;
                }
            }
        }
        if (headerFirst && data.containsProperty(field)) {
            return null;
        }
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (hasField(rows, field)) {
                    return e.getKey();
                }
            }
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().get(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** As entryOf; a field known nowhere that is written with a row goes to the entry last added to. */
    private String entryFor(String field, int row, boolean headerFirst) {
        String entry = entryOf(field, headerFirst);
        if (entry == null && row >= 0 && lastEntry != null && !data.containsProperty(field)
                && data.getDataEntityType().getProperties().get(field) == null) {
            entry = lastEntry;
        }
        return entry;
    }

    private static boolean hasField(DynamicObjectCollection rows, String field) {
        for (DynamicObject row : rows) {
            if (row.containsProperty(field)) {
                return true;
            }
        }
        return rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperties().get(field) != null;
    }

    /** The record holding {@code key} at {@code row}: the header, or that row of the field's entry. */
    private DynamicObject target(String key, int row, boolean headerFirst) {
        String entry = entryFor(key, row, headerFirst);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + index + " (field " + key + ")");
        }
        return rows.get(index);
    }

    public Object getValue(String key) {
        return read(key, -1, true);
    }

    public Object getValue(String key, int row) {
        return read(key, row, false);
    }

    /** A value read from a row that does not exist is null. */
    private Object read(String key, int row, boolean headerFirst) {
        try {
            return target(key, row, headerFirst).get(key);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setValue(String key, Object value) {
        set(key, value, -1, true);
    }

    public void setValue(String key, Object value, int row) {
        set(key, value, row, false);
    }

    private void set(String key, Object value, int row, boolean headerFirst) {
        String entry = entryFor(key, row, headerFirst);
        DynamicObject obj = target(key, row, headerFirst);
        int index = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        ChangeData change = new ChangeData(index, old, now);
        PropertyChangedArgs args = new PropertyChangedArgs(this, property(key), new ChangeData[] {change});
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static IDataEntityProperty property(final String key) {
        return new IDataEntityProperty() {
            public String getName() {
                return key;
            }
        };
    }

    private EntryProp entryProp(String entry) {
        return new EntryProp(entry, data.getDynamicObjectCollection(entry).getDynamicObjectType());
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public int createNewEntryRow(String entry) {
        return createNewEntryRow(entry, -1, null);
    }

    /** Inserts a row at {@code row} (appends when negative or past the end); fires afterAddRow. */
    public int createNewEntryRow(String entry, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        DynamicObject obj = rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType());
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(index, obj);
        renumber(rows);
        currentRows.put(entry, index);
        lastEntry = entry;
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entry), index);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterAddRow(args);
        }
        return index;
    }

    public int getEntryRowCount(String entry) {
        return data.getDynamicObjectCollection(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        return row == null ? 0 : row;
    }

    /** Makes {@code row} the entry's current row (a user focusing it). */
    public void setCurrentRow(String entry, int row) {
        currentRows.put(entry, row);
        lastEntry = entry;
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    /** Deletes the rows: beforeDeleteRow (a cancel stops), removal, afterDeleteRow. */
    public void deleteEntryRows(String entry, int[] rows) {
        int[] indexes = rows.clone();
        Arrays.sort(indexes);
        if (indexes.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), indexes);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection coll = data.getDynamicObjectCollection(entry);
        for (int i = indexes.length - 1; i >= 0; i--) {
            if (indexes[i] >= 0 && indexes[i] < coll.size()) {
                coll.remove(indexes[i]);
            }
        }
        renumber(coll);
        currentRows.put(entry, coll.isEmpty() ? 0 : Math.min(getEntryCurrentRowIndex(entry), coll.size() - 1));
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entry));
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDeleteRow(after);
        }
    }

    /** The rows the form shows are numbered 1..n by seq. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).getValues().put("seq", i + 1);
        }
    }

    /** Deletes every row of the entry. */
    public void deleteEntryData(String entry) {
        int size = getEntryRowCount(entry);
        int[] all = new int[size];
        for (int i = 0; i < size; i++) {
            all[i] = i;
        }
        deleteEntryRows(entry, all);
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
