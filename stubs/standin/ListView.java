// Stand-in for the host platform's list page: the stored records of one bill that pass the list's filters, the
// bound list plug-ins, row selection, list operations and opening a bill from the list.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends Page implements IListView {
    private final String entity;
    private final List<QFilter> filters = new ArrayList<>();
    private ListDataProvider provider;
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();

    public ListView(String entity, ListShowParameter parameter, Page parent) {
        super(parameter, parent);
        this.entity = entity;
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(entity);
        }
        if (parameter.getFormId() == null) {
            parameter.setFormId("bos_list");
        }
    }

    public String formId() {
        return entity;
    }

    /**
     * Opens the list: on the bound plug-ins initialize, registerListener, preOpenForm, filterContainerInit (a
     * filter column's default values filter the rows), setFilter, beforeCreateListDataProvider, afterBindData.
     */
    public ListView open() {
        addPlugins(Bindings.listPlugins(entity));
        initPlugins();
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().allFilters());
        FilterContainerInitArgs init = new FilterContainerInitArgs();
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(init);
        }
        for (FilterColumn column : init.getFilterColumns().values()) {
            List<Object> values = column.getDefaultValues();
            // a base-data column ("dept.name") holds the picked records' ids: it filters the reference
            String field = column.getFieldName().replaceAll("\\.(name|number)$", "");
            if (values.size() == 1) {
                filters.add(new QFilter(field, "=", values.get(0)));
            } else if (values.size() > 1) {
                filters.add(new QFilter(field, "in", values.toArray()));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilter);
        }
        filters.addAll(setFilter.getQFilters());
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(create);
        }
        provider = create.getListDataProvider() != null ? create.getListDataProvider() : new ListDataProvider();
        provider.bind(entity, filters);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
        return this;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    /** The rows shown. */
    public DynamicObjectCollection rows() {
        return provider.getData(0, -1);
    }

    /** Selects the records with these pks. */
    public ListView select(Object... pks) {
        selection = new ListSelectedRowCollection();
        for (Object pk : pks) {
            Object id = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
            DynamicObject obj = Store.load(entity, id);
            selection.add(new ListSelectedRow(id, obj == null ? null : obj.getString("billno")));
        }
        return this;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    public IListModel getListModel() {
        return new IListModel() {
            public MainEntityType getDataEntityType() {
                return EntityMetadataCache.getDataEntityType(entity);
            }
        };
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public IDataModel getModel() {
        return null;
    }

    protected DynamicObject[] operationData() {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : selection.getPrimaryKeyValues()) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    protected ListSelectedRowCollection selectedData() {
        return selection;
    }

    /**
     * Opens a bill from the list (a new one when {@code pk} is null): beforeShowBill, and unless cancelled the
     * bill is shown. Returns the bill's page, or null.
     */
    public FormView openBill(Object pk) {
        BillShowParameter p = FormView.parameterFor(getBillFormId());
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, p);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeShowBill(event);
            if (event.isCancel()) {
                Ui.show("form", getBillFormId() + " not opened");
                return null;
            }
        }
        showForm(p);
        return dialog() instanceof FormView ? (FormView) dialog() : null;
    }

    /**
     * Clicks the hyperlink of {@code field} on shown row {@code row}: billListHyperLinkClick, then the row's
     * bill is opened.
     */
    public FormView hyperlink(String field, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, field, row));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        return openBill(rows().get(row).getPkValue());
    }
}
