package lbht.change.operateplugin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.change.common.BizChangeStatusEnum;
import lbht.change.common.StatusEnum;
import lbht.change.common.XBillChangeService;
import lbht.change.util.ChangeModelHelper;

/**
 * 源单据变更操作插件（操作 bizchange）。
 * <p>
 * For each source bill it reads the change model of the bill's entity, hands the reloaded bill to
 * the entity's {@link XBillChangeService#beforeSrcBillChange}, and makes the change bill the model
 * names: a copy of the source bill (header and entries; each copied entry row keeps the source row
 * id in the entry's "srcid" field from getXBillEntryAndOp) with a new bill number, billstatus
 * "A" (saved), fxyz_sourcebillid = the source id, fxyz_changecontract = true, fxyz_validstatus "A"
 * (not yet effective) and fxyz_changestatus "B" (changing). The source bill is saved with
 * fxyz_changestatus "B".
 */
public class SrcBillBizChangeOp extends AbstractOperationServicePlugIn {
    public static final String OP_BIZCHANGE = "bizchange";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (!OP_BIZCHANGE.equals(e.getOperationKey()) || e.getDataEntities() == null) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            String srcEntity = bill.getDataEntityType().getName();
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcEntity);
            String xEntity = ChangeModelHelper.getEntityName(changeModel, "fxyz_xbill");
            if (xEntity == null) {
                continue;
            }
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), srcEntity);
            if (srcBill == null) {
                continue;
            }
            XBillChangeService service = XBillChangeService.of(changeModel);
            service.beforeSrcBillChange(srcBill);

            DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject(xEntity);
            copyValues(srcBill, xBill, service.getXBillEntryAndOp(), Collections.<String>emptySet());
            xBill.set("billno", newBillNo(srcBill, xEntity));
            xBill.set("billstatus", StatusEnum.SAVE.getValue());
            xBill.set("fxyz_sourcebillid", srcBill.getPkValue());
            xBill.set("fxyz_changecontract", true);
            xBill.set("fxyz_validstatus", "A");
            xBill.set("fxyz_changestatus", BizChangeStatusEnum.CHANGING.getValue());
            SaveServiceHelper.save(new DynamicObject[]{xBill});

            srcBill.set("fxyz_changestatus", BizChangeStatusEnum.CHANGING.getValue());
            SaveServiceHelper.save(new DynamicObject[]{srcBill});
        }
    }

    /** Source bill number + "-BG" + the change's sequence for this source, e.g. "HT001-BG01". */
    private String newBillNo(DynamicObject srcBill, String xEntity) {
        int count = QueryServiceHelper.query(xEntity, "id", new QFilter[]{new QFilter("fxyz_sourcebillid", "=",
                srcBill.getPkValue()), new QFilter("fxyz_changecontract", "=", true)}).size();
        return srcBill.getString("billno") + "-BG" + String.format("%02d", count + 1);
    }

    /**
     * Copies every value but ids, row numbers and the {@code skip} fields; entry rows are copied row
     * by row, each new row keeping the id of its row in the entry's "srcid" field.
     */
    static void copyValues(DynamicObject from, DynamicObject to, Map<String, Map<String, String>> entryAndOp, Set<String> skip) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String key = p.getName();
            if ("id".equals(key) || "seq".equals(key) || skip.contains(key) || !from.containsProperty(key)) {
                continue;
            }
            Object value = from.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(key);
                target.clear();
                Map<String, String> entryOp = entryAndOp == null ? null : entryAndOp.get(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = target.addNew();
                    copyValues(row, newRow, entryAndOp, skip);
                    if (entryOp != null && entryOp.get("srcid") != null) {
                        newRow.set(entryOp.get("srcid"), row.getPkValue());
                    }
                }
            } else {
                to.set(key, value);
            }
        }
    }
}
