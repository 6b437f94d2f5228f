/*
 * Links open loans to each converted bill without offsetting them. For every converted bill, it
 * queries the loan bills whose fee application number matches the bill's own number and whose
 * status is G. It then appends one loan-reversal record per loan. Unlike the contract-based
 * push-down, it matches no payee and changes no row amounts.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;

import lbht.contract.kqysh.draft.business.BorrowingBusinessHelper;

/**
 * 付款申请单下推单位关联借款
 */
public class UnitAssociationLoanBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        super.afterConvert(e);

        // The target main type name is the key that finds the converted bills in the event's
        // extended data set.
        String tgtName = this.getTgtMainType().getName();
        ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);

        for (ExtendedDataEntity tgtData : tgtDataLists) {
            DynamicObject dataEntity = tgtData.getDataEntity();

            DynamicObjectCollection loanreversalentrys = dataEntity.getDynamicObjectCollection("fxyz_loanreversalentry");
            // The fee application number comes from the bill header, so every loan with that
            // number is attached whatever its payee.
            String feeapplicationno = dataEntity.getString("fxyz_feeapplicationno");

            QFilter q1 = new QFilter("kq_feeapplicationno", "=", feeapplicationno).and("billstatus", "in", new String[]{"G"});

            // An empty result adds no records, and the bill is otherwise left as converted.
            ArrayList<Map<String, Object>> datas = BorrowingBusinessHelper.getData(q1);
            for (Map<String, Object> data : datas) {

                //单位关联不抵消借款单，把单号加入子单据体
                DynamicObject entry = new DynamicObject(loanreversalentrys.getDynamicObjectType());
                // The record copies the loan's identifying fields, the same ones the
                // contract-based push-down copies, so the loan can be traced.
                entry.set("fxyz_loanno", data.get("billNo"));
                entry.set("fxyz_sourceentrycostdept", data.get("dept"));
                entry.set("fxyz_sourceentrycostcompa", data.get("company"));
                entry.set("fxyz_sourceexpenseitem", data.get("item"));
                entry.set("fxyz_loanperson", data.get("loanperson"));
                entry.set("fxyz_payee", data.get("payee"));
                entry.set("fxyz_applicationdate", data.get("applyDate"));
                entry.set("fxyz_reason", data.get("desc"));
                // The loan's full open amount is recorded as the before-amount, and no offset
                // amount is set, because nothing is offset here.
                entry.set("fxyz_beforecurrloan", data.get("amount"));
                entry.set("fxyz_srcid", data.get("srcId"));
                // Running the conversion again on the same bill would add another record for each
                // loan, since existing entries are not checked.
                loanreversalentrys.add(entry);
            }


        }
    }


}
