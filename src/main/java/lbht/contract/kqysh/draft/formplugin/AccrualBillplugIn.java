/*
 * Drives the accrual bill form: a new bill is prefilled from the contract and plan ids passed in
 * the open parameters, the detail entry is shown only for framework contracts, header totals are
 * kept equal to the sums of the fxyz_matters rows, and picking a related contract copies its first
 * budget-allocation account. It also runs save, submit, audit, unaudit and unsubmit with the
 * iswriteoff variable set to false.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;

/**
 * 计提-单据
 */

public class AccrualBillplugIn extends AbstractBillPlugIn implements AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit relatedcontract = this.getView().getControl("fxyz_relatedcontract");
        // Registering here is what makes afterF7Select run; without it, picking a contract would
        // not refresh fxyz_allocataccount.
        relatedcontract.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a bill without a related contract is initialized, and only when the opener passed a
        // contract; both parameters are cast to Long, so the opener must supply Long values.
        if (getModel().getValue("fxyz_relatedcontract") == null) {
            Map<String, Object> openParam = this.getView().getFormShowParameter().getCustomParams();

            if (openParam.get("contract") != null) {
                ContractAccrualBussinessHelper.initializeAccrualBill(this.getModel().getDataEntity(true), (Long) openParam.get("contract"), (Long) openParam.get("accrualplan"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //如果关联预提方案的合同类型为框架类，则明细要设置可见
        DynamicObject relatedcontract = this.getModel().getDataEntity(true).getDynamicObject("fxyz_relatedcontract");
        // Contract type A marks a framework contract; any other type, or no contract, hides
        // fxyz_matterad.
        if (relatedcontract != null && "A".equals(relatedcontract.getString("fxyz_contacttype"))) {
            getView().setVisible(true, "fxyz_matterad");
        } else {
            getView().setVisible(false, "fxyz_matterad");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //保存、提交、审核、反审核、撤销提交操作需要给隐藏参数值赋值为false
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Other operations leave the iswriteoff variable untouched.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
            operate.getOption().setVariableValue("iswriteoff", "false");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String filedName = e.getProperty().getName();
        // Only the first change in the set is read; it feeds the unwritten-off copies below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("fxyz_subtaxam".equals(filedName) || "fxyz_am".equals(filedName) || "fxyz_amtax".equals(filedName)) {
            // Each of the three row fields feeds one header total, recomputed from every row
            // rather than adjusted by the change; e.g. rows with fxyz_am 100 and 250 put 350 into
            // fxyz_accrualam.
            BigDecimal totalVal = this.calculateTotalVal(filedName);
            switch (filedName) {
                case "fxyz_subtaxam":
                    getModel().setValue("fxyz_taxam", totalVal);
                    getView().updateView("fxyz_taxam");
                    break;
                case "fxyz_am":
                    getModel().setValue("fxyz_accrualam", totalVal);
                    getView().updateView("fxyz_accrualam");
                    break;
                case "fxyz_amtax":
                    getModel().setValue("fxyz_accrualtaxam", totalVal);
                    getView().updateView("fxyz_accrualtaxam");
                    break;
            }
        }
        //计提金额变更时同步未核销金额
        if ("fxyz_accrualam".equals(filedName)) {
            // Whenever the accrual amount changes, the unwritten-off amount is reset to the same
            // value, e.g. 350.
            getModel().setValue("fxyz_totalunwriteoffam", newValue);
            getView().updateView("fxyz_totalunwriteoffam");
        }
        if ("fxyz_accrualtaxam".equals(filedName)) {
            getModel().setValue("fxyz_totalunwriteoffamtax", newValue);
            getView().updateView("fxyz_totalunwriteoffamtax");
        }
    }

    //计算总数的通用方法
    private BigDecimal calculateTotalVal(String filedName) {
        // Starting from zero means an empty fxyz_matters entry yields a zero total.
        BigDecimal totalVal = BigDecimal.ZERO;
        DynamicObjectCollection matters = getModel().getEntryEntity("fxyz_matters");
        for (DynamicObject matter : matters) {
            totalVal = totalVal.add(matter.getBigDecimal(filedName));
        }
        return totalVal;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        //获取当前事件源字段标识
        BasedataEdit relatedcontract = (BasedataEdit) afterF7SelectEvent.getSource();
        if ("fxyz_relatedcontract".equals(relatedcontract.getFieldKey())) {
            DynamicObject relatedcon = getModel().getDataEntity(true).getDynamicObject("fxyz_relatedcontract");
            if (relatedcon != null) {
                // The related record stores the contract id as a string in fxyz_srcbillid; it is
                // parsed and used to load the full fxyz_conventionalcontract bill.
                Long srcbillid = Long.valueOf(relatedcon.getString("fxyz_srcbillid"));
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(srcbillid, "fxyz_conventionalcontract");
                DynamicObjectCollection budgetallocats = contract.getDynamicObjectCollection("fxyz_budgetallocat");
                //预算分配的第一条数据默认为预提-单据的 预算核算主体
                if (budgetallocats.size() > 0) {
                    getModel().setValue("fxyz_allocataccount", budgetallocats.get(0).getDynamicObject("fxyz_allocataccount"));
                } else {
                    // With no allocation rows the account is cleared rather than left over from an
                    // earlier contract.
                    getModel().setValue("fxyz_allocataccount", null);
                }
                getView().updateView("fxyz_allocataccount");
            }
        }
    }
}
