// Stand-in for the host platform's form (bill) page: one record and its model, the bound plug-ins opened on it,
// and what a user does to it (set values, add and delete rows, click, pick from a list, follow links).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;

public class FormView extends Page {
    /** Operations after which the page shows the stored record again. */
    private static final List<String> RELOADING = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit");

    private BillModel model;
    private Object copyOf;

    public FormView(FormShowParameter parameter, Page parent) {
        super(parameter, parent);
    }

    /** The show parameter for a form: base-data forms (a base-data plug-in bound) get a BaseShowParameter. */
    public static BillShowParameter parameterFor(String formId) {
        for (String className : Bindings.formPlugins(formId)) {
            try {
                if (AbstractBasePlugIn.class.isAssignableFrom(Class.forName(className))) {
                    return new BaseShowParameter();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot find plug-in " + className, e);
            }
        }
        return new BillShowParameter();
    }

    public String formId() {
        return parameter.getFormId();
    }

    /** Makes the page, when opened, a new bill copied from stored record {@code pk} (the user's "copy"). */
    public FormView copyOf(Object pk) {
        copyOf = pk;
        return this;
    }

    /** A stored record as a new bill: id 0, no row ids, no number, status A. */
    private static DynamicObject copied(DynamicObject source) {
        DynamicObject data = source.copy();
        data.getValues().put("id", 0L);
        data.getValues().remove("billno");
        data.set("billstatus", "A");
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.getValues().remove("id");
                }
            }
        }
        return data;
    }

    /**
     * Opens the page: the record (new, or loaded by the parameter's pk), then on the bound plug-ins initialize,
     * registerListener, preOpenForm, afterCreateNewData or afterLoadData, afterBindData.
     */
    public FormView open() {
        String formId = formId();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk instanceof Number) {
            pk = ((Number) pk).longValue();
        }
        boolean isNew = pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk);
        DynamicObject data;
        if (isNew && copyOf != null) {
            data = Store.load(formId, copyOf);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " record " + copyOf);
            }
            data = copied(data);
        } else if (isNew) {
            data = DynamicObject.create(formId);
            if (parameter instanceof BillShowParameter) { // a record: id 0 until saved, and its createtime
                data.set("id", 0L);
                data.set("createtime", new Date());
            }
            for (String checkbox : Bindings.checkboxes(formId)) {
                data.set(checkbox, false);
            }
            if (parameter instanceof BaseShowParameter) {
                data.set("status", "A");
                data.set("enable", "1");
            } else if (parameter instanceof BillShowParameter) {
                data.set("billstatus", "A");
            }
        } else {
            data = Store.load(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " record " + pk);
            }
        }
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getBillStatus() == null) {
            BillOperationStatus status = isNew ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT;
            ((BillShowParameter) parameter).setBillStatus(status);
        }
        if (parameter.getStatus() == null) {
            parameter.setStatus(isNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        addPlugins(Bindings.formPlugins(formId));
        model = new BillModel(formId, data, plugins);
        initPlugins();
        EventObject loaded = new EventObject(model);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (isNew && copyOf != null) {
                plugin.afterCopyData(loaded);
            } else if (isNew) {
                plugin.afterCreateNewData(loaded);
            } else {
                plugin.afterLoadData(loaded);
            }
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterBindData(new EventObject(this));
        }
        return this;
    }

    public IDataModel getModel() {
        return model;
    }

    public DynamicObject getDataEntity() {
        return model.getDataEntity();
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected ListSelectedRowCollection selectedData() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        DynamicObject data = model.getDataEntity();
        if (data.getPkValue() != null && !Long.valueOf(0L).equals(data.getPkValue())) {
            rows.add(new ListSelectedRow(data.getPkValue(), data.getString("billno")));
        }
        return rows;
    }

    /**
     * After a successful operation the page keeps the record's new id, and shows the stored record again; an
     * operation of an entry-row type adds a row to its entry or deletes the grid's selected rows.
     */
    protected void afterEntityOperation(FormOperate op, OperationResult result) {
        if (!result.isSuccess()) {
            return;
        }
        com.alibaba.fastjson.JSONObject type = Bindings.operationType(formId(), op.getOperateKey());
        if (type != null && "newentry".equals(type.getString("type"))) {
            model.createNewEntryRow(type.getString("entry"));
        } else if (type != null && "deleteentry".equals(type.getString("type"))) {
            EntryGrid grid = getControl(type.getString("entry"));
            model.deleteEntryRows(type.getString("entry"), grid.getSelectRows());
        }
        DynamicObject data = model.getDataEntity();
        Object pk = data.getPkValue();
        if ((pk == null || Long.valueOf(0L).equals(pk)) && !result.getSuccessPkIds().isEmpty()) {
            pk = result.getSuccessPkIds().get(0);
            data.set("id", pk);
        }
        if (RELOADING.contains(op.getOperateKey()) && pk != null) {
            DynamicObject stored = Store.load(formId(), pk);
            if (stored != null) {
                model.replaceData(stored);
            }
        }
        if (parameter instanceof BillShowParameter && pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
    }

    protected boolean isEntry(String key) {
        if (model != null && model.getDataEntity().getValues().get(key) instanceof DynamicObjectCollection) {
            return true;
        }
        IDataEntityProperty p = Bindings.mainType(formId()).getProperties().get(key);
        return p instanceof EntryProp;
    }

    // ---- what a user does

    /** Makes {@code row} the current row of {@code entry}. */
    public void setCurrentRow(String entry, int row) {
        model.setCurrentRow(entry, row);
    }

    /** Sets a header field ({@code entry} null) or the field of row {@code row} of {@code entry}. */
    public void setValue(String key, Object value, String entry, int row) {
        if (entry == null) {
            model.setValue(key, value);
        } else {
            model.hintEntry(key, entry);
            model.setCurrentRow(entry, row);
            model.setValue(key, value, row);
        }
    }

    public void setValue(String key, Object value) {
        setValue(key, value, null, -1);
    }

    public int addRow(String entry) {
        return model.createNewEntryRow(entry);
    }

    public void deleteRow(String entry, int row) {
        model.deleteEntryRow(entry, row);
    }

    /**
     * Opens the pick list of reference field {@code field} (on row {@code row} of {@code entry}, or the header):
     * beforeF7Select on its listeners. Returns the list's filters, or null when a listener cancelled.
     */
    public List<QFilter> beforeF7(String field, String entry, int row) {
        if (entry != null) {
            model.hintEntry(field, entry);
            model.setCurrentRow(entry, row);
        }
        Control control = getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property(field), row < 0 ? 0 : row, list);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
                l.beforeF7Select(event);
                if (event.isCancel()) {
                    Ui.show("f7", field + " cancelled");
                    return null;
                }
            }
        }
        List<QFilter> filters = list.getListFilterParameter().allFilters();
        List<QFilter> tree = list.getTreeFilterParameter().getQFilters();
        Ui.show("f7", field + " filters " + filters + (tree.isEmpty() ? "" : " tree " + tree)
                + (list.getCustomParams().isEmpty() ? "" : " params " + list.getCustomParams()));
        return filters;
    }

    /** Picks record {@code selectedId} in the pick list of {@code field}: the value is set, then afterF7Select. */
    public void afterF7(String field, String entry, int row, Object selectedId) {
        Object id = selectedId instanceof Number ? (Object) ((Number) selectedId).longValue() : selectedId;
        setValue(field, id, entry, row);
        Control control = getControl(field);
        if (control instanceof BasedataEdit) {
            AfterF7SelectEvent event = new AfterF7SelectEvent(control, new ListSelectedRow(id));
            for (AfterF7SelectListener l : new ArrayList<>(((BasedataEdit) control).getAfterF7SelectListeners())) {
                l.afterF7Select(event);
            }
        }
    }

    /** A whole pick: beforeF7, and unless cancelled (or nothing picked) afterF7. Returns the list's filters. */
    public List<QFilter> f7(String field, String entry, int row, Object selectedId) {
        List<QFilter> filters = beforeF7(field, entry, row);
        if (filters != null && selectedId != null) {
            afterF7(field, entry, row, selectedId);
        }
        return filters;
    }

    /** The grids a field of {@code entry} may be shown in: that entry's grid, else every grid made. */
    private List<EntryGrid> grids(String entry) {
        List<EntryGrid> grids = new ArrayList<>();
        if (entry != null && getControls().get(entry) instanceof EntryGrid) {
            grids.add((EntryGrid) getControls().get(entry));
            return grids;
        }
        for (Control c : getControls().values()) {
            if (c instanceof EntryGrid) {
                grids.add((EntryGrid) c);
            }
        }
        return grids;
    }

    /** Clicks the hyperlink of {@code field} on row {@code row}. */
    public void hyperlink(String field, int row) {
        for (EntryGrid grid : grids(model.entryOf(field, false))) {
            HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, row);
            for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperListeners())) {
                l.hyperLinkClick(event);
            }
        }
    }

    /** Clicks the cell of {@code field} on row {@code row}. */
    public void cellClick(String field, int row) {
        String entry = model.entryOf(field, false);
        if (entry != null) {
            model.setCurrentRow(entry, row);
        }
        for (EntryGrid grid : grids(entry)) {
            CellClickEvent event = new CellClickEvent(grid, field, row);
            for (CellClickListener l : new ArrayList<>(grid.getCellListeners())) {
                l.cellClick(event);
            }
        }
    }

    /** Clicks row {@code row} of {@code entry}: it becomes the current and selected row, then entryRowClick. */
    public void rowClick(String entry, int row) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(new int[] {row}, row);
        RowClickEvent event = new RowClickEvent(grid);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowListeners())) {
            l.entryRowClick(event);
        }
    }

    /** Selects rows of {@code entry}'s grid. */
    public void selectRows(String entry, int... rows) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(rows, rows.length > 0 ? rows[0] : 0);
    }

    private static IDataEntityProperty property(final String key) {
        return new IDataEntityProperty() {
            public String getName() {
                return key;
            }
        };
    }
}
