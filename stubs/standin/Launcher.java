// Stand-in for the host platform's start: runs a JSON scenario ("data": records by entity, "steps": what a user
// or the host does) through the project's plug-ins and prints, after each step, what the user would see and the
// records that changed.
package standin;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

public final class Launcher {
    private final PrintStream out;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Launcher(System.out).run(JSON.parseObject(text, Feature.OrderedField));
        InvoiceServer.stop(); // its dispatcher thread would keep the JVM (and exec:java) waiting
    }

    /** Loads the program's settings and then the scenario's data into a fresh store and runs its steps in order. */
    public void run(JSONObject scenario) {
        Ui.drain();
        fresh(scenario.getJSONObject("data"));
        Store.drainChanges();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; i < (steps == null ? 0 : steps.size()); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                FormView shown = page instanceof FormView ? (FormView) page : null;
                FormView opener = shown != null && shown.getParentView() instanceof FormView
                        ? (FormView) shown.getParentView() : null;
                Map<String, Object> before = shown == null ? null : plain(shown.getDataEntity());
                Map<String, Object> openerBefore = opener == null ? null : plain(opener.getDataEntity());
                step(step);
                if (shown != null) {
                    changes("form", before, plain(shown.getDataEntity()));
                }
                if (opener != null) {
                    changes("opener", openerBefore, plain(opener.getDataEntity()));
                }
                while (page != null && page.isClosed() && page.parent != null) {
                    page = page.parent; // a closed dialog hands the user back to its opener
                }
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            for (String line : Ui.drain()) {
                out.println("  " + line);
            }
            for (String change : Store.drainChanges()) {
                String[] parts = change.split("[# ]");
                DynamicObject obj = change.endsWith(" deleted") ? null : Store.load(parts[0], Long.valueOf(parts[1]));
                out.println("  changed " + change + (obj == null ? "" : " " + show(obj)));
            }
        }
    }

    /** A fresh store holding the program's settings (settings.json beside bindings.json) and then the data. */
    public static void fresh(JSONObject data) {
        Store.clear();
        load(Bindings.resource("/settings.json", Feature.OrderedField));
        load(data);
    }

    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                Store.save(record(entity, records.getJSONObject(i)));
            }
        }
    }

    /**
     * A record from JSON: whole numbers are Longs (ids and references), decimals BigDecimals, arrays entries;
     * "{thisYear}" in a text stands for the current year.
     */
    public static DynamicObject record(String entity, JSONObject json) {
        DynamicObject obj = DynamicObject.create(entity);
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) v;
                for (int i = 0; i < array.size(); i++) {
                    fill(rows.addNew(), array.getJSONObject(i));
                }
            } else {
                obj.set(key, value(v));
            }
        }
    }

    public static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            return ((String) v).replace("{thisYear}", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(value(o));
            }
            return list;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                map.put(e.getKey(), value(e.getValue()));
            }
            return map;
        }
        return v;
    }

    /**
     * Data a dialog hands back: in a returned map, {"record": ID} is the stored record picked and
     * {"int": N} an Integer (a row index the dialog was given).
     */
    @SuppressWarnings("unchecked")
    private static Object dialogData(Object data) {
        if (data instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                if (e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).containsKey("record")) {
                    e.setValue(Store.find(((Map<?, ?>) e.getValue()).get("record")));
                } else if (e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).containsKey("int")) {
                    e.setValue(((Number) ((Map<?, ?>) e.getValue()).get("int")).intValue());
                }
            }
        }
        return data;
    }

    private Page page;

    private void step(JSONObject step) {
        if (step.containsKey("operation")) {
            report(Operations.run(step.getString("entity"), step.getString("operation"),
                    ((List<?>) value(step.getJSONArray("ids"))).toArray(), option(step)));
        } else if (step.containsKey("open")) {
            page = Forms.openBill(step.getString("open"), value(step.get("id")), params(step));
            out.println("  opened " + show(((FormView) page).getDataEntity()));
            DynamicObject stored = step.get("id") == null ? null : Store.load(step.getString("open"), value(step.get("id")));
            changes("form", stored == null ? new LinkedHashMap<String, Object>() : plain(stored),
                    plain(((FormView) page).getDataEntity()));
        } else if (step.containsKey("copy")) {
            page = Forms.copyBill(step.getString("copy"), value(step.get("id")));
            out.println("  opened " + show(((FormView) page).getDataEntity()));
        } else if (step.containsKey("list")) {
            page = Forms.openList(step.getString("list"), params(step));
            rows();
        } else if (step.containsKey("dialog")) {
            page = page.dialog();
            rows();
            if (page instanceof FormView) {
                out.println("  dialog " + page.formId() + " " + show(((FormView) page).getDataEntity()));
            }
        } else if (step.containsKey("hyperlink") && page instanceof ListView) {
            page = ((ListView) page).hyperlink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("formOp")) {
            report(page.operate(step.getString("formOp"), option(step)));
        } else if (step.containsKey("click")) {
            page.click(step.getString("click"));
        } else if (step.containsKey("itemClick")) {
            page.itemClick(step.getString("itemClick"), null);
        } else if (step.containsKey("closeDialog")) {
            page.closeDialog(dialogData(value(step.get("closeDialog"))));
        } else if (step.containsKey("select")) {
            page = ((ListView) page).select(((List<?>) value(step.getJSONArray("select"))).toArray());
        } else if (step.containsKey("openBill")) {
            page = ((ListView) page).openBill(value(step.get("openBill")));
        } else if (step.containsKey("push")) {
            push(step);
        } else if (step.containsKey("service")) {
            List<?> args = (List<?>) value(step.getJSONArray("args"));
            out.println("  returned: " + kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("", "",
                    step.getString("service"), step.getString("method"), args.toArray()));
        } else if (step.containsKey("voucher")) {
            voucher(step);
        } else if (step.containsKey("attachmentRemoved")) {
            List<Object> removed = new ArrayList<>();
            removed.add(new kd.bos.mservice.attachment.AttachmentInfo(step.getString("id"), step.getString("attachmentRemoved")));
            for (String plugin : Bindings.attachmentPlugins()) {
                ((kd.bos.servicehelper.attachment.IAbstractAttachManagerPlugin) Bindings.newPlugin(plugin)).checkOpRight(
                        new kd.bos.form.control.events.attach.manager.AttachOpEvent(
                                kd.bos.mservice.attachment.AttachmentOpType.Remove, removed));
            }
        } else {
            formStep((FormView) page, step);
        }
    }

    /** The rows a list open now shows. */
    private void rows() {
        if (page instanceof ListView) {
            for (DynamicObject row : ((ListView) page).rows()) {
                out.println("  row " + show(row));
            }
        }
    }

    /** Steps on the fields, rows and controls of the form open now. */
    private void formStep(FormView form, JSONObject step) {
        String entry = step.getString("entry");
        int row = step.getIntValue("row");
        if (step.containsKey("set")) {
            Object v = value(step.get("value"));
            if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                v = Dates.parse(v); // a date field takes a Date
            }
            form.setValue(step.getString("set"), v, entry, entry == null ? -1 : row);
        } else if (step.containsKey("addRow")) {
            form.addRow(step.getString("addRow"));
        } else if (step.containsKey("deleteRow")) {
            form.deleteRow(step.getString("deleteRow"), row);
        } else if (step.containsKey("f7")) {
            List<?> filters = form.f7(step.getString("f7"), entry, row, value(step.get("pick")));
            out.println("  f7 " + (filters == null ? "cancelled" : "filters: " + filters));
        } else if (step.containsKey("hyperlink")) {
            form.hyperlink(step.getString("hyperlink"), row);
        } else if (step.containsKey("cellClick")) {
            form.cellClick(step.getString("cellClick"), row);
        } else if (step.containsKey("rowClick")) {
            form.rowClick(step.getString("rowClick"), row);
        } else if (step.containsKey("selectRows")) {
            List<?> rows = step.getJSONArray("rows");
            int[] indexes = new int[rows.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = ((Number) rows.get(i)).intValue();
            }
            form.selectRows(step.getString("selectRows"), indexes);
        } else {
            throw new IllegalArgumentException("unknown step");
        }
    }

    /** Prints the fields of a form's record that differ from {@code before}. */
    private void changes(String label, Map<String, Object> before, Map<String, Object> after) {
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String value = JSON.toJSONStringWithDateFormat(e.getValue(), "yyyy-MM-dd");
            if (!value.equals(JSON.toJSONStringWithDateFormat(before.get(e.getKey()), "yyyy-MM-dd"))) {
                out.println("  " + label + " " + e.getKey() + " = " + value);
            }
        }
    }

    private void push(JSONObject step) {
        JSONObject p = step.getJSONObject("push");
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setRuleId(p.getString("rule"));
        args.setSourceEntityNumber(p.getString("source"));
        args.setTargetEntityNumber(p.getString("target"));
        List<kd.bos.entity.datamodel.ListSelectedRow> rows = new ArrayList<>();
        for (Object id : (List<?>) value(p.getJSONArray("ids"))) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(id));
        }
        args.setSelectedRows(rows);
        kd.bos.entity.botp.runtime.ConvertOperationResult result = Push.run(args, option(step), step.getBooleanValue("save"));
        out.println("  push: " + (result.isSuccess() ? "success" : "failed " + result.getMessage()));
        for (DynamicObject target : result.getTargets()) {
            out.println("  target " + show(target));
        }
    }

    /** The host's voucher write-back: the plug-in named hears that vouchers were made or deleted for bills. */
    private void voucher(JSONObject step) {
        Map<Long, kd.bos.ext.fi.ai.Voucher> vouchers = new LinkedHashMap<>();
        JSONObject bills = step.getJSONObject("bills");
        for (String billId : bills.keySet()) {
            vouchers.put(Long.valueOf(billId), new kd.bos.ext.fi.ai.Voucher(bills.getLong(billId)));
        }
        kd.bos.ext.fi.ai.IDapWriteBackBatch writeBack =
                (kd.bos.ext.fi.ai.IDapWriteBackBatch) Bindings.newPlugin(step.getString("plugin"));
        writeBack.writeBack("delete".equals(step.getString("voucher")) ? kd.bos.ext.fi.ai.VoucherOperation.Delete
                : kd.bos.ext.fi.ai.VoucherOperation.Create, step.getString("entity"), vouchers);
    }

    private static OperateOption option(JSONObject step) {
        OperateOption option = OperateOption.create();
        JSONObject vars = step.getJSONObject("variables");
        if (vars != null) {
            for (String k : vars.keySet()) {
                option.setVariableValue(k, vars.getString(k));
            }
        }
        return option;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(JSONObject step) {
        Object params = value(step.getJSONObject("params"));
        return params == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) params;
    }

    private void report(OperationResult result) {
        if (result == null) {
            out.println("  result: none");
            return;
        }
        out.println("  result: " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null || result.getMessage().isEmpty() ? "" : " " + result.getMessage()));
        for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.println("  error: " + info.getMessage());
        }
    }

    /** A record as compact JSON: references by id, dates as yyyy-MM-dd, entries as arrays. */
    public static String show(DynamicObject obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }

    private static Map<String, Object> plain(DynamicObject obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.values(obj);
    }
}
