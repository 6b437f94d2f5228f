/*
 * Turns daily loan bills into one flat map per expense entry. Bills matching the filter are loaded
 * with their expense and account entries. Only bills whose first account entry has a supplier
 * contribute rows. Each row carries the bill number, cost department and company, the entry's
 * expense item and reimburser, and a payee. The payee is the fxyz_otherside record whose number
 * equals the supplier's. Each row also carries date, description, the entry's balance amount and
 * the entry id as srcId.
 */
package lbht.contract.kqysh.draft.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BorrowingBusinessHelper {
    /**
     * Returns an empty list when no bill matches. A bill with no account entries, or no supplier
     * on its first account entry, adds no rows however many expense entries it has.
     */
    public static ArrayList<Map<String, Object>> getData(QFilter filter) {
        //查询借款单
        DynamicObject[] erDailyloanbills = BusinessDataServiceHelper.load("er_dailyloanbill",
                "billstatus,billno,expenseentryentity,costdept,costcompany,applier,bizdate,description,expenseitem,expenseamount,reimburser,accountentry,supplier,orgiexpebalanceamount",
                new QFilter[]{filter});
        ArrayList<Map<String, Object>> datas = new ArrayList<>();

        if (erDailyloanbills.length != 0) {
            for (DynamicObject erDailyloanbill:erDailyloanbills) {
                //查询单据事项分录
                DynamicObjectCollection expenseentryentity = erDailyloanbill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseEntry : expenseentryentity) {
                    //开户行分录
                    DynamicObjectCollection accountentry = erDailyloanbill.getDynamicObjectCollection("accountentry");
                    DynamicObject supplier = accountentry.isEmpty() ? null : accountentry.get(0).getDynamicObject("supplier");

                    if (supplier != null) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("billNo", erDailyloanbill.getString("billno"));
                        data.put("dept", erDailyloanbill.getDynamicObject("costdept"));
                        data.put("company", erDailyloanbill.getDynamicObject("costcompany"));
                        data.put("item", expenseEntry.getDynamicObject("expenseitem"));
                        data.put("loanperson", expenseEntry.getDynamicObject("reimburser"));
                        String supplierNumber = supplier.getString("number");
                        QFilter numberFilter = new QFilter("number", "=", supplierNumber);
                        // The payee lookup runs once per expense entry, even when several entries
                        // share a bill and therefore the same supplier number.
                        DynamicObject otherside = BusinessDataServiceHelper.loadSingle("fxyz_otherside", "", new QFilter[]{numberFilter});
                        data.put("payee", otherside);
                        data.put("applyDate", erDailyloanbill.getDate("bizdate"));
                        data.put("desc", erDailyloanbill.getString("description"));
                        // The amount is the entry's balance field (orgiexpebalanceamount), not its
                        // expense amount.
                        data.put("amount", expenseEntry.getBigDecimal("orgiexpebalanceamount"));
                        // srcId ties each output map back to exactly one expense entry row.
                        data.put("srcId", expenseEntry.get("id"));
                        datas.add(data);
                    }
                }
            }
        }

        return datas;
    }
}
