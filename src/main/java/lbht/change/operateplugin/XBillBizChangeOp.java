package lbht.change.operateplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.change.common.BizChangeStatusEnum;
import lbht.change.common.StatusEnum;
import lbht.change.common.XBillChangeService;
import lbht.change.util.ChangeModelHelper;
import lbht.change.util.ChangeResumeFormConst;

/**
 * 变更单操作插件（提交、审核、生效 bizvalid）。
 * <p>
 * Before the operation it hands each change bill to the {@link XBillChangeService} its change model
 * names (beforeXBillSubmit / beforeXBillAudit / beforeXBillBizValid). After "audit" or "bizvalid" the
 * change bill takes effect: fxyz_validstatus "B", fxyz_changestatus "C"; its values are written back
 * to the source bill (fxyz_sourcebillid), whose fxyz_changestatus becomes "C"; and its change resume
 * row (fxyz_changeresume) is added on audit or set effective again on bizvalid. The first audited
 * change of a source bill also keeps the source as it was before, as version 0: an effective change
 * bill with its own resume row, which the change bill's unaudit makes effective again.
 */
public class XBillBizChangeOp extends AbstractOperationServicePlugIn {

    /** Change-bill fields that are not written back to the source bill. */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "seq", "billno", "billstatus",
            "fxyz_sourcebillid", "fxyz_validstatus", "fxyz_changestatus", "fxyz_changecontract",
            "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject xBill : e.getDataEntities()) {
            XBillChangeService service = XBillChangeService.forXBill(xBill.getDataEntityType().getName());
            switch (e.getOperationKey()) {
                case "submit":
                    service.beforeXBillSubmit(xBill);
                    break;
                case "audit":
                    service.beforeXBillAudit(xBill);
                    break;
                case "bizvalid":
                    service.beforeXBillBizValid(xBill);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        if (!"audit".equals(opKey) && !"bizvalid".equals(opKey)) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            String xEntity = bill.getDataEntityType().getName();
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xEntity);
            String srcEntity = ChangeModelHelper.getEntityName(changeModel, "fxyz_srcbill");
            DynamicObject xBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), xEntity);
            if (srcEntity == null || xBill == null) {
                continue;
            }
            xBill.set("fxyz_validstatus", "B");
            xBill.set("fxyz_changestatus", BizChangeStatusEnum.CHANGED.getValue());
            SaveServiceHelper.save(new DynamicObject[]{xBill});
            bill.set("fxyz_validstatus", "B"); // the later plug-ins of this operation read the bill itself
            bill.set("fxyz_changestatus", BizChangeStatusEnum.CHANGED.getValue());

            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(xBill.getLong("fxyz_sourcebillid"), srcEntity);
            if (srcBill == null) {
                continue;
            }
            Map<String, Map<String, String>> entryAndOp = XBillChangeService.of(changeModel).getXBillEntryAndOp();
            DynamicObject original = "audit".equals(opKey) ? originalVersion(srcBill, xEntity, entryAndOp) : null;
            writeBack(xBill, srcBill, entryAndOp);
            srcBill.set("fxyz_changestatus", BizChangeStatusEnum.CHANGED.getValue());
            SaveServiceHelper.save(new DynamicObject[]{srcBill});

            if ("audit".equals(opKey)) {
                addResume(xBill, srcBill, original);
            } else {
                DynamicObject resume = BusinessDataServiceHelper.loadSingle(ChangeResumeFormConst.CHANGERESUME_ENTITY,
                        new QFilter[]{new QFilter("fxyz_xbillid", "=", xBill.getPkValue())});
                if (resume != null) {
                    resume.set("fxyz_xvalidstatus", "B");
                    SaveServiceHelper.save(new DynamicObject[]{resume});
                }
            }
        }
    }

    /**
     * Header values overwrite the source's. An entry row whose "srcid" field names a source row
     * updates that row, other rows are added, and source rows no change row names are removed. The
     * change-only row fields ("srcid", "changetype") stay on the change bill.
     */
    private void writeBack(DynamicObject xBill, DynamicObject srcBill, Map<String, Map<String, String>> entryAndOp) {
        Set<String> rowSkip = new HashSet<>();
        for (Map<String, String> entryOp : entryAndOp.values()) {
            rowSkip.add(entryOp.get("srcid"));
            rowSkip.add(entryOp.get("changetype"));
        }
        for (IDataEntityProperty p : xBill.getDataEntityType().getProperties()) {
            String key = p.getName();
            if (OWN_FIELDS.contains(key) || !xBill.containsProperty(key)) {
                continue;
            }
            Object value = xBill.get(key);
            if (!(value instanceof DynamicObjectCollection)) {
                srcBill.set(key, value);
                continue;
            }
            Map<String, String> entryOp = entryAndOp.get(key);
            String srcIdField = entryOp == null ? null : entryOp.get("srcid");
            DynamicObjectCollection srcRows = srcBill.getDynamicObjectCollection(key);
            DynamicObjectCollection kept = new DynamicObjectCollection(srcRows.getDynamicObjectType(), srcBill);
            for (DynamicObject xRow : (DynamicObjectCollection) value) {
                DynamicObject target = null;
                long srcRowId = srcIdField == null ? 0L : xRow.getLong(srcIdField);
                for (DynamicObject srcRow : srcRows) {
                    if (srcRowId != 0L && srcRowId == srcRow.getLong("id")) {
                        target = srcRow;
                    }
                }
                if (target == null) {
                    target = new DynamicObject(srcRows.getDynamicObjectType());
                }
                for (IDataEntityProperty rowProp : srcRows.getDynamicObjectType().getProperties()) {
                    String f = rowProp.getName(); // a field the change row does not hold reads as before the change
                    if (target.containsProperty(f) && !xRow.containsProperty(f) && !"id".equals(f) && !"seq".equals(f)) {
                        target.set(f, null);
                    }
                }
                SrcBillBizChangeOp.copyValues(xRow, target, entryAndOp, rowSkip);
                kept.add(target);
            }
            srcRows.clear();
            srcRows.addAll(kept);
        }
    }

    /**
     * Version 0 of a source bill that has no resume yet: a change bill holding the source's values,
     * effective, not a change contract (so it is not counted in the change numbers); otherwise null.
     */
    private DynamicObject originalVersion(DynamicObject srcBill, String xEntity, Map<String, Map<String, String>> entryAndOp) {
        if (QueryServiceHelper.exists(ChangeResumeFormConst.CHANGERESUME_ENTITY,
                new QFilter[]{new QFilter("fxyz_srcbillid", "=", srcBill.getPkValue())})) {
            return null;
        }
        DynamicObject original = BusinessDataServiceHelper.newDynamicObject(xEntity);
        SrcBillBizChangeOp.copyValues(srcBill, original, entryAndOp, Collections.<String>emptySet());
        original.set("billno", srcBill.getString("billno") + "-BG00");
        original.set("billstatus", StatusEnum.AUDIT.getValue());
        original.set("fxyz_sourcebillid", srcBill.getPkValue());
        original.set("fxyz_changecontract", false);
        original.set("fxyz_validstatus", "B");
        original.set("fxyz_changestatus", BizChangeStatusEnum.CHANGED.getValue());
        return original;
    }

    /**
     * One fxyz_changeresume row per effective change, numbered 1, 2, ... per source bill; before the
     * first, the row of version 0 ({@code original}, saved here).
     */
    private void addResume(DynamicObject xBill, DynamicObject srcBill, DynamicObject original) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ChangeResumeFormConst.CHANGERESUME_ENTITY,
                "fxyz_currentchangenumber", new QFilter[]{new QFilter("fxyz_srcbillid", "=", srcBill.getPkValue())});
        int number = 0;
        for (DynamicObject row : rows) {
            number = Math.max(number, row.getInt("fxyz_currentchangenumber"));
        }
        if (original != null) {
            SaveServiceHelper.save(new DynamicObject[]{original});
            saveResume(original, srcBill, 0);
        }
        saveResume(xBill, srcBill, number + 1);
    }

    private void saveResume(DynamicObject xBill, DynamicObject srcBill, int number) {
        String srcBillNo = srcBill.getString("fxyz_contractno");
        DynamicObject resume = BusinessDataServiceHelper.newDynamicObject(ChangeResumeFormConst.CHANGERESUME_ENTITY);
        resume.set("fxyz_srcbillid", srcBill.getPkValue());
        resume.set("fxyz_srcbillno", srcBillNo != null ? srcBillNo : srcBill.getString("billno"));
        resume.set("fxyz_xbillid", xBill.getPkValue());
        resume.set("fxyz_xbillno", xBill.getString("billno"));
        resume.set("fxyz_xbillentity", xBill.getDataEntityType().getName());
        resume.set("fxyz_currentchangenumber", number);
        resume.set("fxyz_xvalidstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{resume});
    }
}
