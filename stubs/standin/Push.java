// Stand-in engine: a push (convert) by a bound rule: field map source -> new target, afterConvert plug-ins, save and links.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The rule (bindings "convertRules": source, target, fields target-field -> source path, plugins, optional merge
 * and rowFilter) gives one new target per selected source bill (all in one with "merge"). A target field
 * "entry.field" makes one target row per selected row of the source entry its paths name ("srcentry.field");
 * other paths read the source header (dotted paths through references allowed). Then afterConvert runs on the
 * rule's plug-ins, with "ConvertSource" = the source bills. With save, the targets are stored and the links
 * target id -> source ids are recorded (BFTrackerServiceHelper).
 */
public class Push {
    /** Target id -> source entity -> source ids. */
    private static final Map<Long, Map<String, HashSet<Long>>> LINKS = new HashMap<>();

    public static ConvertOperationResult run(PushArgs args, OperateOption option, boolean save) {
        ConvertOperationResult result = new ConvertOperationResult();
        if (option == null) {
            option = OperateOption.create();
        }
        try {
            convert(args, option, save, result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
        return result;
    }

    /** The id of the rule that an operation on the source entity starts (the rule's "opKey"), or null. */
    public static String ruleForOperation(String source, String opKey) {
        JSONObject rules = Bindings.convertRules();
        for (String id : rules.keySet()) {
            JSONObject rule = rules.getJSONObject(id);
            if (source.equals(rule.getString("source")) && opKey.equals(rule.getString("opKey"))) {
                return id;
            }
        }
        return null;
    }

    /** A push started by a form or list operation: the targets are made, not saved, and shown. */
    public static OperationResult runAsOperation(String ruleId, DynamicObject[] sources, OperateOption option) {
        JSONObject rule = Bindings.convertRule(ruleId);
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        args.setSourceEntityNumber(rule.getString("source"));
        args.setTargetEntityNumber(rule.getString("target"));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject source : sources) {
            rows.add(new ListSelectedRow(source.getPkValue()));
        }
        args.setSelectedRows(rows);
        ConvertOperationResult converted = run(args, option, false);
        OperationResult result = new OperationResult();
        result.setSuccess(converted.isSuccess());
        result.setMessage(converted.getMessage());
        for (DynamicObject target : converted.getTargets()) {
            Ui.show("push", rule.getString("target") + " " + Launcher.show(target));
        }
        return result;
    }

    /** The rule with that id; without one, the first rule from source to target. Null when none. */
    public static JSONObject findRule(String ruleId, String source, String target) {
        if (ruleId != null && !ruleId.isEmpty()) {
            return Bindings.convertRule(ruleId);
        }
        JSONObject rules = Bindings.convertRules();
        for (String id : rules.keySet()) {
            JSONObject rule = rules.getJSONObject(id);
            if ((source == null || source.equals(rule.getString("source")))
                    && (target == null || target.equals(rule.getString("target")))) {
                return rule;
            }
        }
        return null;
    }

    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        if (targetIds == null) {
            return found;
        }
        for (Long id : targetIds) {
            Map<String, HashSet<Long>> links = id == null ? null : LINKS.get(id);
            if (links == null) {
                continue;
            }
            for (Map.Entry<String, HashSet<Long>> e : links.entrySet()) {
                HashSet<Long> ids = found.get(e.getKey());
                if (ids == null) {
                    ids = new HashSet<>();
                    found.put(e.getKey(), ids);
                }
                ids.addAll(e.getValue());
            }
        }
        return found;
    }

    /** Records a push link (also usable to seed links from scenario data). */
    public static void link(Object targetId, String sourceEntity, Object sourceId) {
        Long tid = Long.valueOf(targetId.toString());
        Map<String, HashSet<Long>> links = LINKS.get(tid);
        if (links == null) {
            links = new HashMap<>();
            LINKS.put(tid, links);
        }
        HashSet<Long> ids = links.get(sourceEntity);
        if (ids == null) {
            ids = new HashSet<>();
            links.put(sourceEntity, ids);
        }
        ids.add(Long.valueOf(sourceId.toString()));
    }

    private static void convert(PushArgs args, OperateOption option, boolean save, ConvertOperationResult result) {
        JSONObject rule = findRule(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
        if (rule == null) {
            fail(result, "没有可用的转换规则: " + args.getSourceEntityNumber() + " -> " + args.getTargetEntityNumber());
            return;
        }
        String source = args.getSourceEntityNumber() != null ? args.getSourceEntityNumber() : rule.getString("source");
        String target = args.getTargetEntityNumber() != null ? args.getTargetEntityNumber() : rule.getString("target");

        // source pk -> entry key -> selected entry pks (no entry key: the whole bill)
        Map<Object, Map<String, Set<Object>>> selection = new LinkedHashMap<>();
        if (args.getSelectedRows() != null) {
            for (ListSelectedRow row : args.getSelectedRows()) {
                Object pk = normalize(row.getPrimaryKeyValue());
                Map<String, Set<Object>> entries = selection.get(pk);
                if (entries == null) {
                    entries = new HashMap<>();
                    selection.put(pk, entries);
                }
                String entryKey = row.getEntryEntityKey();
                if (entryKey != null && !entryKey.isEmpty() && row.getEntryPrimaryKeyValue() != null) {
                    Set<Object> pks = entries.get(entryKey);
                    if (pks == null) {
                        pks = new HashSet<>();
                        entries.put(entryKey, pks);
                    }
                    pks.add(normalize(row.getEntryPrimaryKeyValue()));
                }
            }
        }
        if (selection.isEmpty()) {
            fail(result, "请选择要下推的数据");
            return;
        }

        List<DynamicObject> loaded = new ArrayList<>();
        for (Object pk : selection.keySet()) {
            DynamicObject src = Store.load(source, pk);
            if (src == null) {
                fail(result, "源单不存在: " + source + " " + pk);
                return;
            }
            loaded.add(src);
        }
        // one target per source bill, or one for all of them when the rule merges
        List<List<DynamicObject>> groups = new ArrayList<>();
        if (rule.getBooleanValue("merge")) {
            groups.add(loaded);
        } else {
            for (DynamicObject src : loaded) {
                List<DynamicObject> one = new ArrayList<>();
                one.add(src);
                groups.add(one);
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<List<DynamicObject>> sourcesOf = new ArrayList<>();
        for (List<DynamicObject> group : groups) {
            DynamicObject tgt = DynamicObject.create(target);
            mapFields(group, tgt, rule, selection);
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt);
            ext.setValue("ConvertSource", group);
            set.add(target, ext);
            result.getTargets().add(tgt);
            sourcesOf.add(group);
        }

        JSONArray pluginNames = rule.getJSONArray("plugins");
        if (pluginNames != null) {
            AfterConvertEventArgs afterConvert = new AfterConvertEventArgs(set);
            for (int i = 0; i < pluginNames.size(); i++) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Bindings.newPlugin(pluginNames.getString(i));
                plugin.setContext(EntityMetadataCache.getDataEntityType(source),
                        EntityMetadataCache.getDataEntityType(target), option);
                // Only afterConvert is raised on each plug-in in this stub. The platform's
                // conversion also raises earlier plug-in events, such as afterCreateTarget and
                // afterFieldMapping, so code that a plug-in puts in those handlers never runs
                // here.
                plugin.afterConvert(afterConvert);
            }
        }

        if (save) {
            for (int i = 0; i < result.getTargets().size(); i++) {
                Object id = Store.save(result.getTargets().get(i));
                result.getTargetBillIds().add(id);
                for (DynamicObject src : sourcesOf.get(i)) {
                    link(id, source, src.getPkValue());
                }
            }
        }
    }

    /**
     * Copies the mapped fields of the source bills (header from the first) into a new target. A source path
     * "=text" is the literal text; "entity[prop=path]" is the first stored record of entity whose prop equals
     * the source value at path. The rule's "rowFilter" {srcEntry: {path: value}} keeps only matching rows.
     */
    private static void mapFields(List<DynamicObject> srcs, DynamicObject tgt, JSONObject rule,
            Map<Object, Map<String, Set<Object>>> selection) {
        JSONObject fields = rule.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        DynamicObject first = srcs.get(0);
        // target entry -> (target field -> source path)
        Map<String, Map<String, String>> entryFields = new LinkedHashMap<>();
        for (String targetField : fields.keySet()) {
            String path = fields.getString(targetField);
            int dot = targetField.indexOf('.');
            if (dot < 0) {
                setValue(tgt, targetField, read(first, null, null, path));
            } else {
                String entry = targetField.substring(0, dot);
                Map<String, String> map = entryFields.get(entry);
                if (map == null) {
                    map = new LinkedHashMap<>();
                    entryFields.put(entry, map);
                }
                map.put(targetField.substring(dot + 1), path);
            }
        }
        JSONObject rowFilter = rule.getJSONObject("rowFilter");
        for (Map.Entry<String, Map<String, String>> e : entryFields.entrySet()) {
            String srcEntry = null;
            for (String path : e.getValue().values()) {
                int dot = path.indexOf('.');
                if (dot > 0 && first.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    srcEntry = path.substring(0, dot);
                    break;
                }
            }
            DynamicObjectCollection rows = tgt.getDynamicObjectCollection(e.getKey());
            for (DynamicObject src : srcs) {
                if (srcEntry == null) {
                    fillRow(rows.addNew(), src, null, null, e.getValue());
                    continue;
                }
                Set<Object> chosen = selection.get(normalize(src.getPkValue())).get(srcEntry);
                JSONObject filter = rowFilter == null ? null : rowFilter.getJSONObject(srcEntry);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(srcEntry)) {
                    if ((chosen == null || chosen.contains(normalize(srcRow.getPkValue()))) && accepts(srcRow, filter)) {
                        fillRow(rows.addNew(), src, srcEntry, srcRow, e.getValue());
                    }
                }
            }
        }
    }

    private static boolean accepts(DynamicObject row, JSONObject filter) {
        if (filter != null) {
            for (String path : filter.keySet()) {
                if (!filter.getString(path).equals(String.valueOf(Store.path(row, path)))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void fillRow(DynamicObject row, DynamicObject src, String srcEntry, DynamicObject srcRow,
            Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            setValue(row, f.getKey(), read(src, srcEntry, srcRow, f.getValue()));
        }
    }

    private static Object read(DynamicObject src, String srcEntry, DynamicObject srcRow, String path) {
        if (path.startsWith("=")) {
            return path.substring(1);
        }
        int open = path.indexOf('[');
        if (open > 0 && path.endsWith("]")) {
            String entity = path.substring(0, open);
            String[] cond = path.substring(open + 1, path.length() - 1).split("=", 2);
            Object wanted = read(src, srcEntry, srcRow, cond[1]);
            for (DynamicObject candidate : Store.list(entity)) {
                Object value = Store.path(candidate, cond[0]);
                if (wanted != null && value != null && String.valueOf(wanted).equals(String.valueOf(value))) {
                    return candidate;
                }
            }
            return null;
        }
        if (srcEntry != null && path.startsWith(srcEntry + ".")) {
            return Store.path(srcRow, path.substring(srcEntry.length() + 1));
        }
        return Store.path(src, path);
    }

    private static void setValue(DynamicObject obj, String field, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return;
        }
        obj.set(field, value);
    }

    private static Object normalize(Object pk) {
        if (pk instanceof Number) {
            return Long.valueOf(((Number) pk).longValue());
        }
        if (pk instanceof String) {
            try {
                return Long.valueOf((String) pk);
            } catch (NumberFormatException e) {
                return pk;
            }
        }
        return pk;
    }

    private static void fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
    }
}
