// Stand-in for the host's budget application service BgControlService: answers queryBalance from budget records in the store.
package standin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Budget records are kept in the store as entity {@value #ENTITY}, one per account and month:
 * <ul>
 * <li>account: reference (id) to the budgeted account record (e.g. what fxyz_allocataccount holds);
 * its "number" and "name" are reported;</li>
 * <li>dept: optional reference to an org; when set, the budget applies only to rows that refer to it;</li>
 * <li>period: the month as text "YYYY年M月", e.g. "2025年3月";</li>
 * <li>budget, occupation, execute: amounts; balance = budget - occupation - execute;</li>
 * <li>isbeyond: boolean, true when spending beyond the budget is allowed.</li>
 * </ul>
 * A budget record answers for an entry row of the bill when the row refers to its account, to its
 * dept (if any, the bill header counts too) and, when the row holds dates, one of them falls in its
 * period. The answer is a JSON array with one object per match: entrySeq (the row's seq), balance,
 * budget, occupation, execute, Account {id, number, name}, BudgetPeriod {name}, setting {isbeyond}.
 */
public class BudgetService {
    public static final String ENTITY = "standin_budget";

    /** By a stored bill: entity name and id. An unknown bill has no budget rows. */
    public String queryBalance(String entityName, String billId) {
        DynamicObject bill = billId == null || billId.isEmpty() ? null : Store.load(entityName, Long.valueOf(billId));
        return bill == null ? "[]" : queryBalance(bill);
    }

    /** By a bill object (possibly not stored, e.g. a copy holding only the rows to query). */
    public String queryBalance(DynamicObject bill) {
        JSONArray answer = new JSONArray();
        Set<Object> headerRefs = refs(bill);
        for (Object value : bill.getValues().values()) {
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                int seq = row.getInt("seq") > 0 ? row.getInt("seq") : i + 1;
                Set<Object> rowRefs = refs(row);
                Set<Object> allRefs = new HashSet<>(rowRefs);
                allRefs.addAll(headerRefs);
                Set<String> months = months(row);
                for (DynamicObject budget : Store.list(ENTITY)) {
                    long account = budget.getLong("account");
                    long dept = budget.getLong("dept");
                    String period = budget.getString("period");
                    if (account == 0 || !rowRefs.contains(account) || dept != 0 && !allRefs.contains(dept)
                            || !months.isEmpty() && !months.contains(period)) {
                        continue;
                    }
                    answer.add(answerRow(budget, seq));
                }
            }
        }
        return answer.toJSONString();
    }

    private static JSONObject answerRow(DynamicObject budget, int seq) {
        BigDecimal amount = budget.getBigDecimal("budget");
        BigDecimal occupation = budget.getBigDecimal("occupation");
        BigDecimal execute = budget.getBigDecimal("execute");
        JSONObject json = new JSONObject(true);
        json.put("entrySeq", Integer.valueOf(seq));
        json.put("balance", amount.subtract(occupation).subtract(execute));
        json.put("budget", amount);
        json.put("occupation", occupation);
        json.put("execute", execute);
        JSONObject account = new JSONObject(true);
        DynamicObject acc = Store.find(budget.getLong("account"));
        account.put("id", budget.getLong("account"));
        account.put("number", acc == null ? null : acc.getString("number"));
        account.put("name", acc == null ? null : acc.getString("name"));
        json.put("Account", account);
        JSONObject period = new JSONObject(true);
        period.put("name", budget.getString("period"));
        json.put("BudgetPeriod", period);
        JSONObject setting = new JSONObject(true);
        setting.put("isbeyond", Boolean.valueOf(budget.getBoolean("isbeyond")));
        json.put("setting", setting);
        return json;
    }

    /** Ids of the records a record refers to (references as records or as ids). */
    private static Set<Object> refs(DynamicObject obj) {
        Set<Object> ids = new HashSet<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if ("id".equals(e.getKey()) || v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v instanceof Long) {
                ids.add(v);
            }
        }
        return ids;
    }

    /** The months ("YYYY年M月") of the dates a row holds. */
    private static Set<String> months(DynamicObject row) {
        Set<String> months = new HashSet<>();
        for (Object v : row.getValues().values()) {
            Date date = v instanceof Date || v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")
                    ? Dates.parse(v) : null;
            if (date != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                months.add(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月");
            }
        }
        return months;
    }
}
