// Stand-in for the host platform's raw SQL: applies "update <alias> set fk_<field> = v[, ...] where fid = / in ..." to the store.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Bindings;
import standin.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "^\\s*update\\s+(\\S+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s*(=|in)\\s*(.+?)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Runs an UPDATE of the form the code writes: table = an entity's alias, columns fk_&lt;field&gt;,
     * rows by fid (the record id). Returns true when at least one record changed.
     */
    public static boolean execute(DBRoute route, String sql) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            // Only an UPDATE keyed by fid is understood here, and any other statement throws,
            // whereas the platform's DB.execute sends the SQL text to the database as it stands.
            throw new UnsupportedOperationException("stand-in DB.execute handles only UPDATE ... WHERE fid: " + sql);
        }
        String table = m.group(1);
        Map<String, Object> values = new LinkedHashMap<>();
        for (String assignment : m.group(2).split(",")) {
            int eq = assignment.indexOf('=');
            String column = assignment.substring(0, eq).trim().toLowerCase();
            String field = column.startsWith("fk_") ? column.substring(3) : column;
            values.put(field, literal(assignment.substring(eq + 1).trim()));
        }
        List<Object> ids = new ArrayList<>();
        String where = m.group(4).trim();
        if (where.startsWith("(") && where.endsWith(")")) {
            where = where.substring(1, where.length() - 1);
        }
        for (String id : where.split(",")) {
            ids.add(literal(id.trim()));
        }
        boolean changed = false;
        for (Object id : ids) {
            DynamicObject record = id == null ? null : Store.find(id);
            if (record == null || !aliasMatches(record.getDataEntityType().getName(), table)) {
                continue;
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                record.set(e.getKey(), e.getValue());
            }
            Store.save(record);
            changed = true;
        }
        return changed;
    }

    private static boolean aliasMatches(String entity, String table) {
        JSONObject meta = Bindings.entity(entity);
        String alias = meta == null ? null : meta.getString("alias");
        return alias == null || alias.equalsIgnoreCase(table);
    }

    private static Object literal(String text) {
        if (text.equalsIgnoreCase("null")) {
            return null;
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text);
        }
    }
}
