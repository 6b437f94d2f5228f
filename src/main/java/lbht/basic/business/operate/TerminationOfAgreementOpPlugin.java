package lbht.basic.business.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 协议终结单操作插件基类。
 * <p>
 * Before "audit" it keeps the source contract's values from before termination on the bill, unless
 * they are already kept (fxyz_srcstatus set): fxyz_srcstatus ← fxyz_changestatus, fxyz_srcdelidatee ←
 * fxyz_delidatee, fxyz_totalamount ← fxyz_totalamount and fxyz_srcamount ← fxyz_amount. The audit
 * stores the bill, so unaudit can restore the contract from them (see the subclasses).
 */
public class TerminationOfAgreementOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_srcbillid");
        e.getFieldKeys().add("fxyz_srcbillentity");
        e.getFieldKeys().add("fxyz_delidatee");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if (!"audit".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            String srcStatus = bill.getString("fxyz_srcstatus");
            if (srcStatus != null && !srcStatus.isEmpty()) {
                continue;
            }
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("fxyz_srcbillid"), bill.getString("fxyz_srcbillentity"));
            if (srcBill == null) {
                continue;
            }
            bill.set("fxyz_srcstatus", srcBill.getString("fxyz_changestatus"));
            bill.set("fxyz_srcdelidatee", srcBill.getDate("fxyz_delidatee"));
            bill.set("fxyz_totalamount", srcBill.getBigDecimal("fxyz_totalamount"));
            bill.set("fxyz_srcamount", srcBill.getBigDecimal("fxyz_amount"));
        }
    }
}
