/*
 * Pushes daily expense apply bills into payment request bills through one conversion rule and
 * saves the targets in the same call. Every expense entry of each given bill becomes one selected
 * row, so whole bills are converted rather than chosen lines. The result is a comma-joined string:
 * "true," plus the target bill id list, or "false," plus the conversion message.
 */
package lbht.contract.kqysh.draft.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import lbht.contract.kqysh.draft.mservice.api.ContractPush;

public class ContractPushImpl implements ContractPush {
    @Override
    public String push(List<Object> ids) {

        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i).toString();   // 员工日常费报单ID
            // Each id goes through toString and is parsed as a long, so a non-numeric id throws
            // NumberFormatException and nothing is pushed.
            Long billid = Long.parseLong(id);
            DynamicObject dailyapplybill = BusinessDataServiceHelper.loadSingle("er_dailyapplybill", new QFilter[]{new QFilter("id", "=", billid)});
            if (dailyapplybill.getDynamicObjectCollection("expenseentryentity") != null) {
                DynamicObjectCollection entries = dailyapplybill.getDynamicObjectCollection("expenseentryentity");
                for (int j = 0;j < entries.size(); j++) {    // 员工日常费报单（事中）
                    // Example: ids 101 and 102 with two and three expense entries give five rows,
                    // each keyed by its bill id and entry id.
                    ListSelectedRow selectedRow = new ListSelectedRow(billid);
                    selectedRow.setEntryEntityKey("expenseentryentity");
                    selectedRow.setEntryPrimaryKeyValue(entries.get(j).getLong("id"));
                    selectedRows.add(selectedRow);
                }
            }
        }
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("er_dailyapplybill");// 源单标识
		pushArgs.setTargetEntityNumber("fxyz_paymentreq");   // 目标单 标识
		pushArgs.setRuleId("1587781051311218688");
		pushArgs.setBuildConvReport(true);
		pushArgs.setSelectedRows(selectedRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
		if (!pushResult.isSuccess()) {
		    return "false," + pushResult.getMessage();
		} else {
		    return "true," + pushResult.getTargetBillIds().toString();
        }
    }
}
