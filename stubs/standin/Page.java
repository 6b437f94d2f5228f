// Stand-in for the host platform's page runtime: what a form view and a list view share (plug-ins, controls and
// their listeners, page cache, dialogs, operations and what the user is shown).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public abstract class Page implements IFormView {
    private static long pages;

    protected final FormShowParameter parameter;
    protected final Page parent;
    private final String pageId = "page-" + (++pages);
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private Page dialog;
    private FormShowParameter dialogParameter;
    private Object returnData;
    private boolean closed;

    protected Page(FormShowParameter parameter, Page parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    /** The form (or list entity) this page is over: plug-in, control and operation bindings use it. */
    public abstract String formId();

    /** The records an operation on this page runs on. */
    protected abstract DynamicObject[] operationData();

    /** The rows handed to beforeDoOperation (a list's selection). */
    protected abstract ListSelectedRowCollection selectedData();

    /** Called after the entity operation ran (a form keeps the saved record). */
    protected void afterEntityOperation(FormOperate op, OperationResult result) {
    }

    /** Whether {@code key} is an entry of this page (its control is a grid). */
    protected boolean isEntry(String key) {
        return false;
    }

    protected void addPlugins(List<String> classNames) {
        for (String className : classNames) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Bindings.newPlugin(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** The start of every page: initialize, registerListener and preOpenForm on the bound plug-ins. */
    protected void initPlugins() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
    }

    // ---- IFormView

    public String getPageId() {
        return pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.bind(key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The control's type comes from the entity's "controls" binding, else a grid for an entry, else a field. */
    private Control newControl(String key) {
        JSONObject types = Bindings.entity(formId()).getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        if (type == null) {
            type = isEntry(key) ? "EntryGrid" : "RefBillEdit";
        }
        switch (type) {
            case "EntryGrid":
                return new EntryGrid();
            case "Container":
                return new Container();
            case "Label":
                return new Label();
            case "Image":
                return new Image();
            case "AttachmentPanel":
                return new AttachmentPanel();
            case "WebOffice":
                return new WebOffice();
            case "ComboEdit":
                return new ComboEdit();
            case "BasedataEdit":
                return new BasedataEdit();
            case "RefBillEdit":
                return new RefBillEdit();
            default:
                return new Control();
        }
    }

    /** The controls made so far (those the plug-ins or the engine asked for). */
    public Map<String, Control> getControls() {
        return controls;
    }

    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, null);
    }

    /** Runs a page operation: the class the bindings name for the key, else the plain FormOperate. */
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        String className = Bindings.formOperation(formId(), opKey);
        FormOperate op = className == null ? new FormOperate() : (FormOperate) Bindings.newPlugin(className);
        op.init(this, formId(), opKey, option);
        return op.invokeOperation();
    }

    /** Fires beforeDoOperation on the plug-ins; false when one cancels. */
    public boolean beforeDoOperation(FormOperate op) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(op, selectedData());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(args);
            if (args.isCancel()) {
                Ui.show("operation", formId() + " " + op.getOperateKey() + " cancelled");
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the entity operation of {@code op} on this page's records; an operation that a push rule names
     * ("opKey") pushes them by that rule instead and shows the targets.
     */
    public OperationResult runEntityOperation(FormOperate op) {
        String ruleId = Push.ruleForOperation(formId(), op.getOperateKey());
        OperationResult result;
        if (ruleId != null) {
            result = Push.runAsOperation(ruleId, operationData(), op.getOption());
        } else {
            result = Operations.run(formId(), op.getOperateKey(), operationData(), op.getOption());
            afterEntityOperation(op, result);
        }
        Ui.show("operation", formId() + " " + op.getOperateKey()
                + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        return result;
    }

    public void afterDoOperation(FormOperate op, OperationResult result) {
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(op, op.getOperateKey(), result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(args);
        }
    }

    /** Shows a form: recorded for the user, kept as the open dialog, and opened when plug-ins are bound to it. */
    public void showForm(FormShowParameter p) {
        StringBuilder text = new StringBuilder();
        if (p instanceof ListShowParameter) {
            text.append("list ").append(((ListShowParameter) p).getBillFormId());
        } else {
            text.append(p.getFormId());
        }
        if (p instanceof BillShowParameter) {
            BillShowParameter b = (BillShowParameter) p;
            if (b.getPkId() != null) {
                text.append(" pk=").append(b.getPkId());
            }
            if (b.getBillStatus() != null) {
                text.append(" billStatus=").append(b.getBillStatus());
            }
        }
        if (p.getStatus() != null) {
            text.append(" status=").append(p.getStatus());
        }
        if (p.getCaption() != null) {
            text.append(" caption=").append(p.getCaption());
        }
        if (p.getOpenStyle().getShowType() != null) {
            text.append(" ").append(p.getOpenStyle().getShowType());
        }
        if (!p.getCustomParams().isEmpty()) {
            text.append(" params=").append(com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            text.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        Ui.show("form", text.toString());
        dialogParameter = p;
        dialog = null;
        try {
            if (p instanceof ListShowParameter) {
                String entity = ((ListShowParameter) p).getBillFormId();
                if (entity != null) {
                    dialog = new ListView(entity, (ListShowParameter) p, this).open();
                }
            } else if (p.getFormId() != null
                    && (p instanceof BillShowParameter || !Bindings.formPlugins(p.getFormId()).isEmpty())) {
                dialog = new FormView(p, this).open();
            }
        } catch (RuntimeException e) {
            Ui.show("error", "form " + p.getFormId() + " could not open: " + e);
        }
    }

    /** The page opened by the last showForm (null when no plug-ins are bound to it). */
    public Page dialog() {
        return dialog;
    }

    /** The parameter of the last form shown. */
    public FormShowParameter dialogParameter() {
        return dialogParameter;
    }

    /** Closes the last form shown, as if it returned {@code data}: its close callback runs. */
    public void closeDialog(Object data) {
        FormShowParameter p = dialogParameter;
        if (p == null) {
            throw new IllegalStateException("no dialog is open on " + formId());
        }
        if (dialog != null && !dialog.closed) {
            dialog.returnData = data;
            dialog.close();
        } else {
            dialogClosed(p, data);
        }
    }

    /** Tells whoever the dialog's close callback names that it closed with {@code data}. */
    void dialogClosed(FormShowParameter p, Object data) {
        dialog = null;
        dialogParameter = null;
        CloseCallBack callBack = p.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        Object target = callBack.getPlugin();
        if (target == null) {
            target = Bindings.newPlugin(callBack.getClassName());
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).setView(this);
            } else if (target instanceof FormOperate) {
                ((FormOperate) target).init(this, formId(), null, null);
            }
        }
        if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(event);
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes this page: beforeClosed on its plug-ins, then the opener's close callback gets the returned data. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        Ui.show("close", formId());
        if (parent != null && parent.dialogParameter == parameter) {
            parent.dialogClosed(parameter, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void showMessage(String text) {
        Ui.show("message", text);
    }

    public void showTipNotification(String text) {
        Ui.show("tip", text);
    }

    public void showTipNotification(String text, int duration) {
        Ui.show("tip", text);
    }

    public void showErrorNotification(String text) {
        Ui.show("error", text);
    }

    public void showSuccessNotification(String text) {
        Ui.show("success", text);
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
        Ui.show("visible", show + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        Ui.show("enable", enable + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
        Ui.show("enable", enable + " row " + row + " " + Arrays.toString(keys));
    }

    /** Whether a control was made visible (null: never set). */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Whether a control (or a cell, "key#row") was enabled (null: never set). */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public void setFormTitle(LocaleString title) {
        Ui.show("title", String.valueOf(title));
    }

    public void updateView(String key) {
    }

    public void openUrl(String url) {
        Ui.show("url", url);
    }

    // ---- what a user does

    /** Clicks control {@code key}: beforeClick (a cancel stops), then click, on its listeners. */
    public void click(String key) {
        Control control = getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        EventObject event = new EventObject(control);
        for (ClickListener l : listeners) {
            l.click(event);
        }
    }

    /**
     * Clicks toolbar item {@code itemKey}: beforeItemClick (a cancel stops), then itemClick, on the plug-ins
     * listening to a toolbar (the one named, or every toolbar listened to when {@code toolbar} is null).
     */
    public void itemClick(String itemKey, String toolbar) {
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        Control source = null;
        for (Control c : controls.values()) {
            if (toolbar == null || toolbar.equals(c.getKey())) {
                for (Object l : c.getItemClickListeners()) {
                    if (l instanceof AbstractFormPlugin && !listeners.contains(l)) {
                        listeners.add((AbstractFormPlugin) l);
                        source = source == null ? c : source;
                    }
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        for (AbstractFormPlugin l : listeners) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        ItemClickEvent event = new ItemClickEvent(source, itemKey);
        for (AbstractFormPlugin l : listeners) {
            l.itemClick(event);
        }
    }

    /** Runs page operation {@code opKey} as a user would. */
    public OperationResult operate(String opKey) {
        return invokeOperation(opKey, null);
    }

    public OperationResult operate(String opKey, OperateOption option) {
        return invokeOperation(opKey, option);
    }
}
